/*
 * Orders the files of an EPUB content folder by path name, using a chain of partial comparators
 * tried in list order. For each pair, compare lets every comparator prepare both names; the first
 * comparator that recognizes either name decides. A name it recognizes goes before one it does
 * not, and two recognized names are ordered by that comparator's own rule. If no comparator
 * recognizes either name, plain String order decides. The constructor flag decides whether the
 * three numeric-pattern comparators join the chain.
 */
package com.talbeza.android.sh_jumpstore.common.util;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * EPUBコンテンツフォルダ内ファイルの表示順決定ロジック
 */
public class EpubFileListComparator implements Comparator<MGContentsManager.MGDLFileItem> {
    
    /**
     * List position is priority: earlier entries decide first. The list is public and mutable so a
     * subclass can clear and refill it.
     */
    public ArrayList<PartialComparator> comparators
        = new ArrayList<PartialComparator>();
    
    public EpubFileListComparator(boolean isSimpleSort) {
        PartialComparator loadingImageComparator = 
            new PartialComparator() { 
                @Override
                public boolean matches2(String word) {
                    return MGContentsManager.isLoadingImage(word); 
                } 
            };
        PartialComparator dummyMediumComparator = 
            new PartialComparator() { 
                @Override
                public boolean matches2(String word) { 
                    return MGContentsManager.isDummyMedium(word); 
                } 
            };
        PartialComparator layerFileComparator = 
            new PartialComparator() { 
                @Override
                public boolean matches2(String word) { 
                    return MGContentsManager.isLayerFile(word); 
                } 
            };
        PartialComparator coverComparator = 
            new PartialComparator() { 
                @Override
                public boolean matches2(String word) { 
                    // Substring test on the whole path, so a directory name containing "cover"
                    // also counts.
                    if (word.contains("cover")) { return true; }
                    else { return false; }
                } 
            };
        PartialComparator copyrightComparator = 
        new PartialComparator() { 
            @Override
            public boolean matches2(String word) { 
                if (word.contains("copyright")) { return true; }
                else { return false; }
            } 
        };
        PartialComparator containerXmlComparator = 
            new PartialComparator() { 
                @Override
                public boolean matches2(String word) { 
                    // Matches only paths containing this exact relative name, which then sort
                    // ahead of the .opf and .ncx files.
                    if (word.contains("META-INF/container.xml.enc")) { 
                        return true; }
                    else { return false; }
                } 
            };
        PartialComparator opfComparator = 
            new PartialComparator() { 
                @Override
                public boolean matches2(String word) { 
                    if (word.endsWith(".opf.enc")) { return true; }
                    else { return false; }
                } 
            };
        PartialComparator ncxComparator = 
            new PartialComparator() { 
                @Override
                public boolean matches2(String word) { 
                    if (word.endsWith(".ncx.enc")) { return true; }
                    else { return false; }
                } 
            };
        PartialComparator nonDigitComparator = 
            new PartialComparator() { 
                @Override
                public boolean matches2(String word) { 
                    // True for a path with no digit anywhere. Because this check runs before the
                    // numeric comparators, such names sort ahead of numbered pages.
                    return nonDigitPattern.matcher(word).matches(); 
                } 
            };
        PartialComparator infoJsonComparator = 
            new PartialComparator() { 
                @Override
                public boolean matches2(String word) { 
                    return MGContentsManager.isInfoJsonName(word); 
                } 
            };
        IntegerPatternPartialComparator leadingNumberComparator = 
            new IntegerPatternPartialComparator(leadingNumberPattern);
        // When only one of the two names matches the suffix pattern, the other name is retried
        // with the i/p prefix pattern, so the two kinds still compare by number.
        DoubleIntegerPatternPartialComparator numberSuffixComparator = 
            new DoubleIntegerPatternPartialComparator(numberSuffixPattern, iPrefixPattern) {};
        IntegerPatternPartialComparator iPrefixComparator =
            new IntegerPatternPartialComparator(iPrefixPattern);
        comparators.add(loadingImageComparator);
        comparators.add(dummyMediumComparator);
        comparators.add(layerFileComparator);
        comparators.add(coverComparator);
        comparators.add(copyrightComparator);
        comparators.add(containerXmlComparator);
        comparators.add(opfComparator);
        comparators.add(ncxComparator);
        comparators.add(nonDigitComparator);
        comparators.add(infoJsonComparator);
        // With the simple flag, numbered names fall through to String order, where "dir/10.jpg"
        // sorts before "dir/9.jpg" because '1' < '9'.
        if (!isSimpleSort) {
            comparators.add(leadingNumberComparator);
            comparators.add(numberSuffixComparator);
            comparators.add(iPrefixComparator);
        }
    }

    /**
     * 2つのファイルの表示順を比較<br>
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(MGContentsManager.MGDLFileItem item0, MGContentsManager.MGDLFileItem item1) {
        String fileName0 = item0.getFileName();
        String fileName1 = item1.getFileName();
        
        // prepare stores both names and match flags inside the comparator, so each compare call
        // overwrites the state left by the previous call.
        for (PartialComparator comparator : comparators) {
            comparator.prepare(fileName0, fileName1);
            // hasMatch guards resolveOrder, so the neither-matched IllegalStateException branch is
            // never reached from here.
            if (comparator.hasMatch()) {
                return comparator.resolveOrder();
            }
        }
        
        return fileName0.compareTo(fileName1);
    }
    
    /**
     * Recognizes a name only when the whole name matches the pattern, and orders two recognized
     * names by the integer in the pattern's first group.
     */
    protected static class IntegerPatternPartialComparator extends PartialComparator {
        
        public final Pattern pattern;
        public int firstNumber;
        public int secondNumber;
        
        public IntegerPatternPartialComparator(Pattern pattern) {
            this.pattern = pattern;
        }
        
        @Override
        public boolean matches2(String word) {
            // prepare is overridden and never calls this method, so recognition rests on the
            // pattern alone; a direct call throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public void prepare(String fileName0, String fileName1) {
            // Flags and numbers are reset on every call because the instance is reused across
            // compares; without the reset, the previous pair's result would carry over.
            super.firstMatches = false;
            super.secondMatches = false;
            firstNumber = 0;
            secondNumber = 0;
            
            super.first = fileName0;
            super.second = fileName1;
            Matcher matcher0 = pattern.matcher(fileName0);
            Matcher matcher1 = pattern.matcher(fileName1);
            
            if (matcher0.matches()) {
                // A digit run beyond int range, such as "99999999999", makes Integer.valueOf
                // throw. That name is then treated as unmatched and left to later comparators or
                // String order.
                try {
                    firstNumber = parseNumber(matcher0);
                    super.firstMatches = true;
                } catch (NumberFormatException e) {
                    super.firstMatches = false;
                }
            }
            
            if (matcher1.matches()) {
                try {
                    secondNumber = parseNumber(matcher1);
                    super.secondMatches = true;
                } catch (NumberFormatException e) {
                    super.secondMatches = false;
                }
            }
        }
        
        /**
         * In every pattern used here, group 1 is the captured digit run.
         */
        public int parseNumber(Matcher matcher) {
            return Integer.valueOf(matcher.group(1));
        }
        
        @Override
        public int compareStrings() {
            // Both numbers come from \d+ and so are non-negative, and the difference cannot
            // overflow. For example, 3 and 10 give -7, which puts 3 first.
            return firstNumber - secondNumber;
        }
    }
    
    /**
     * Adds a second chance: a name the main pattern rejects is tried against a fallback pattern
     * when the other name did match.
     */
    protected static class DoubleIntegerPatternPartialComparator extends IntegerPatternPartialComparator {
        
        public final Pattern fallbackPattern;
        
        public DoubleIntegerPatternPartialComparator(
                Pattern pattern, Pattern fallbackPattern) {
            super(pattern);
            this.fallbackPattern = fallbackPattern;
        }
        
        @Override
        public void prepare(String fileName0, String fileName1) {
            // Repeats the base prepare in full before the fallback step below.
            super.firstMatches = false;
            super.secondMatches = false;
            firstNumber = 0;
            secondNumber = 0;

            super.first = fileName0;
            super.second = fileName1;
            Matcher matcher0 = pattern.matcher(fileName0);
            Matcher matcher1 = pattern.matcher(fileName1);
            
            if (matcher0.matches()) {
                try {
                    firstNumber = parseNumber(matcher0);
                    super.firstMatches = true;
                } catch (NumberFormatException e) {
                    super.firstMatches = false;
                }
            }
            
            if (matcher1.matches()) {
                try {
                    secondNumber = parseNumber(matcher1);
                    super.secondMatches = true;
                } catch (NumberFormatException e) {
                    super.secondMatches = false;
                }
            }
            
            // 片方だけ一致した場合は、もう片方を代替パターンで判定する
            if (super.firstMatches ^ super.secondMatches) {
                // For example, "d/01_abc_2_003.jpg" matches the main pattern (3), and "d/i_5.jpg"
                // then matches the fallback (5), giving 3 - 5 = -2. If the fallback also fails,
                // the one-sided match stands and the matched name goes first.
                if (super.firstMatches) {
                    matcher1 = fallbackPattern.matcher(fileName1);
                    if (matcher1.matches()) {
                        try {
                            secondNumber = parseNumber(matcher1);
                            super.secondMatches = true;
                        } catch (NumberFormatException e) {
                            super.secondMatches = false;
                        }
                    }
                } else {
                    matcher0 = fallbackPattern.matcher(fileName0);
                    if (matcher0.matches()) {
                        try {
                            firstNumber = parseNumber(matcher0);
                            super.firstMatches = true;
                        } catch (NumberFormatException e) {
                            super.firstMatches = false;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Base step of the chain. prepare records whether each name passes matches2, and resolveOrder
     * returns -1 when only the first passes, 1 when only the second passes, and compareStrings
     * when both pass.
     */
    abstract static class PartialComparator {

        public String first;
        public String second;
        public boolean firstMatches = false;
        public boolean secondMatches = false;

        public PartialComparator() {}
        
        public abstract boolean matches2(String fileName);

        public void prepare(String fileName0, String fileName1) {
            first = fileName0;
            second = fileName1;
            firstMatches = matches2(first);
            secondMatches = matches2(second);
        }
        
        public int compareStrings() {
            // Default tie rule between two recognized names: plain lexicographic order of the full
            // paths.
            return first.compareTo(second);
        }
        
        public int resolveOrder() {
            if (firstMatches && secondMatches) {
                return compareStrings();
            } else if (firstMatches) {
                return -1;
            } else if (secondMatches) {
                return 1;
            } else {
                // Reached only when neither name matched; callers must check hasMatch first.
                throw new IllegalStateException();
            }
        }
        
        public boolean hasMatch() {
            return firstMatches || secondMatches;
        }
    }
    
    /**
     * Whole string with no digit; \z anchors at the absolute end of input.
     */
    public final static Pattern nonDigitPattern = Pattern.compile("^\\D+\\z");
    
    /**
     * For example, "d/12_abc_def" gives 12. The name must sit after a "/" and continue with no
     * further digits.
     */
    public final static Pattern leadingNumberPattern = Pattern.compile("^.*/(\\d+)_(\\D+_)+\\D+\\z");
    
    /**
     * For example, "d/01_abc_2_003.jpg" gives 3: [_\d]+ backtracks so the group takes the last
     * digit run before an optional "C" and the extension.
     */
    public final static Pattern numberSuffixPattern = Pattern.compile("^.*/\\d+_\\D+_[_\\d]+_(\\d+)C?\\.\\D+\\z");
    
    /**
     * For example, "d/p-12.jpg" or "d/i_5.xhtml.enc" give 12 and 5.
     */
    public final static Pattern iPrefixPattern = Pattern.compile("^.*/[iIpP][-_](\\d+)\\.\\D+\\z");
}
