/*
 * Shows the devices registered to an account as a list, each row giving the device model and its
 * creation date, reformatted from the ISO form that DateUtils parses. onFinishInflate binds the
 * status text and progress bar. setDeviceList then either wraps the response's device list in an
 * adapter or, when the list is empty, hides the list and shows a no-devices message. Callers
 * remove a device by id through removeDevice and then call updateList, which redraws the rows and
 * switches to the empty message once none remain. The adapter keeps the response's own list
 * object, so removals change that list.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AccountAuthDeviceListLayout extends LinearLayout {
    /**
     * Row adapter over the response's list; a row's position in that list is also its item id.
     */
    protected class RegisteredDeviceListAdapter extends BaseAdapter {
        /**
         * Removals change this list in place, and getCount and getView read it directly.
         */
        public final ArrayList<AccountAuthConnection.ListDevicesResponseData.RegisteredDevice> devices;
        public final LayoutInflater inflater;
        public final String startingDateLabel;
        
        public RegisteredDeviceListAdapter(Context context, ArrayList<AccountAuthConnection.ListDevicesResponseData.RegisteredDevice> devices) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.devices = devices;
            Resources r = getResources();
            // The label is read once here and prepended to every row's date.
            startingDateLabel = r.getString(R.string.signin_text_listitem_starting_date);
        }
        
        @Override public int getCount() {return devices.size();}
        @Override public AccountAuthConnection.ListDevicesResponseData.RegisteredDevice getItem(int position) {return devices.get(position);}
        /**
         * Ids are positions, so after a removal every later row's id drops by one.
         */
        @Override public long getItemId(int position) {return position;}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A row is inflated only when no recycled view is passed in; otherwise the recycled
            // row gets new text.
            if(v == null){
                v = inflater.inflate(R.layout.accountauth_list_device_listitem, null);
            }
            
            AccountAuthConnection.ListDevicesResponseData.RegisteredDevice device = devices.get(position);
            
            // デバイス名
            TextView deviceName = (TextView) v.findViewById(R.id.list_device_text_upper);
            // The null checks let a row layout that lacks one of these text views still render.
            if(deviceName != null){
                deviceName.setText(device.deviceModel);
            }

            // 登録日
            TextView registeredDate = (TextView) v.findViewById(R.id.list_device_text_lower);
            if(registeredDate != null){
                // createdAt is parsed with the shared ISO format and then formatted as
                // year/month/day, using a new formatter for each row.
                SimpleDateFormat from = DateUtils.isoFormat;
                SimpleDateFormat to   = new SimpleDateFormat("yyy/MM/dd");
                try {
                    // The label is joined to the date with no separator, so any spacing must come
                    // from the label string.
                    registeredDate.setText(startingDateLabel + to.format(from.parse(device.createdAt)));
                } catch (ParseException e) {
                    e.printStackTrace();
                    // An unparsable createdAt shows the literal text "error" instead of failing
                    // the whole row.
                    registeredDate.setText("error");
                }
            }
            return v;
        }
        
        public void removeDevice(String deviceId) {
            // Linear scan that removes only the first device whose id matches. The break is needed
            // because removal shifts the later indices. An id that matches nothing leaves the list
            // unchanged.
            for(int i = 0 ; i < devices.size() ; i++) {
                if(devices.get(i).deviceId.equals(deviceId) == true) {
                    removeAt(i);
                    break;
                }
            }
            
        }
        public void removeAt(int position) {
            // Does not notify the list view; the caller must follow with updateList to redraw.
            devices.remove(position);
        }
    }
    
    public TextView statusText;
    public RegisteredDeviceListAdapter deviceAdapter;
    public CustomProgressBarLayout progressBar;
    
    public AccountAuthDeviceListLayout(Context context) {
        super(context);
    }

    public AccountAuthDeviceListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        // These views exist only after the child layout has been inflated, so statusText and
        // progressBar stay null until this runs.
        statusText = (TextView) findViewById(R.id.unregist_device_text);
        progressBar = (CustomProgressBarLayout) findViewById(R.id.unregist_device_progress);
    }
    
    public void setDeviceList(AccountAuthConnection.ListDevicesResponseData data){
        ListView deviceList = (ListView) findViewById(R.id.unregist_device_list);
        
        // deviceAdapter is assigned only in this branch, and removeDevice and updateList both rely
        // on it having been set by a non-empty list.
        if(data.devices.size() > 0){
            deviceAdapter = new RegisteredDeviceListAdapter(getContext(), data.devices);
            deviceList.setAdapter(deviceAdapter);
            statusText.setText(R.string.signin_msg_ask_unregist_device);
        } else {
            // INVISIBLE, not GONE, so the list keeps its layout space while the status text
            // explains the empty state.
            deviceList.setVisibility(View.INVISIBLE);
            statusText.setText(R.string.signin_msg_no_registered_device);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
        ListView deviceList = (ListView) findViewById(R.id.unregist_device_list);
        deviceList.setOnItemClickListener(listener);
    }
    
    public void setProgressVisibility(int visibility){
        // Only VISIBLE fades the bar in; both INVISIBLE and GONE fade it out.
        switch (visibility) {
        case VISIBLE:
            progressBar.fadeIn();
            break;
        default:
            progressBar.fadeOut();
            break;
        }
    }
    
    public void removeDevice(String deviceId) {
        deviceAdapter.removeDevice(deviceId);
    }
    
    public void updateList() {
        // The rows are redrawn first; when the last device has been removed, the list is hidden
        // and the empty message replaces the prompt.
        deviceAdapter.notifyDataSetChanged();
        if(deviceAdapter.getCount() <= 0){
            ListView deviceList = (ListView) findViewById(R.id.unregist_device_list);
            deviceList.setVisibility(View.INVISIBLE);
            statusText.setText(R.string.signin_msg_no_registered_device);
        }
    }
}
