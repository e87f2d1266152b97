/*
 * Lets threads share one SimpleDateFormat by holding a ReentrantLock around format and parse, so
 * calls on the same instance run one at a time.
 */
package com.talbeza.android.util;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

public class SimpleDateFormatSafe extends SimpleDateFormat{
    public final ReentrantLock lock;

    public SimpleDateFormatSafe(final String pattern) {
        super(pattern);
        lock = new ReentrantLock();
    }
    @Override
    public StringBuffer format(final Date date, final StringBuffer toAppendTo, final FieldPosition pos) {
        // DateFormat.format(Date) delegates to this overload, so that call also runs under the
        // lock.
        lock.lock();
        try {
            return super.format(date, toAppendTo, pos);
        }
        finally{
            lock.unlock();
        }
    }
    @Override
    public Date parse(final String string) throws ParseException {
        lock.lock();
        try {
            return super.parse(string);
        }
        finally{
            lock.unlock();
        }
    }
}
