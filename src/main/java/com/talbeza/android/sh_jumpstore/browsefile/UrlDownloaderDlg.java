/*
 * Shows a dialog that takes a URL, turns it into an http or https address and starts a
 * UrlDownloader thread that saves into the chosen directory. A progress dialog stays up while the
 * thread runs. The thread reports back through the Handler field. Its message code decides whether
 * an error alert is shown, and the listener is told of success or failure before both dialogs
 * close. setListener has to be called before a result arrives, because the handler calls the
 * listener directly.
 */
package com.talbeza.android.sh_jumpstore.browsefile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

public class UrlDownloaderDlg extends Dialog implements View.OnClickListener
{
    public EditText         urlEditText;
    public Button           downloadButton;
    public Context          context;
    public ProgressDialog   progressDialog;
    /**
     * The constructor always overwrites this with startLocation, so this default does not reach a
     * dialog built through the constructor.
     */
    public String downloadDir = "/sdcard";
    public Resources        resources;
    public UrlDownloader    downloader;

    public DownloaderDlgListener listener;

    public UrlDownloaderDlg(Context context, String startLocation)
    {
        super(context);
        downloadDir = startLocation;

        this.context = context;
        resources = context.getResources();
        // Window features have to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.url_downloader_dialog);

        urlEditText    = (EditText) findViewById(R.id.url_dl_address);
        downloadButton = (Button) findViewById(R.id.url_dl_btn);
        downloadButton.setOnClickListener(this);

        setCanceledOnTouchOutside(true);
        
        MGDialogManager.registerDialogContext(this, context);
    }
    
    public void setListener(DownloaderDlgListener listener)
    {
        this.listener = listener;
    }

    public void onClick(View view)
    {
        if (view == downloadButton)
        {
            String url = urlEditText.getText().toString();
            // Empty input is ignored: no download starts and the dialog stays open.
            if (url.length() != 0)
            {
                if (!url.regionMatches(true, 0, "http://", 0, 7) && !url.regionMatches(true, 0, "https://", 0, 8))
                    url = "http://" + url;

                // progressDialog is only assigned here, so the handler and onStop depend on a
                // download having been started.
                progressDialog = ProgressDialog.show(context, "", this.resources.getString(R.string.folder_addr_downloading));
                // Each click makes a new downloader. It gets the handler so its results come back
                // on the thread that created this dialog.
                downloader = new UrlDownloader(url, downloadDir, handler);
                downloader.start();
            }
        }
    }

    // 1: 完了, 2: 何もしない, 3: エラー
    public final Handler handler = new Handler()
                                 {
                                     public void handleMessage(Message msg)
                                     {
                                         // msg.obj carries the String that is passed to the
                                         // listener: the error text for code 3 and the
                                         // downloader's result for code 1.
                                         switch (msg.what)
                                         {
                                             case  2:
                                                 break;
                                             case  3:
                                                 // On error the alert is shown first, then the
                                                 // listener gets false with the message, then both
                                                 // dialogs close.
                                                 showError((String)msg.obj);
                                                 listener.onDialogResult(false, (String)msg.obj);
                                                 progressDialog.dismiss();
                                                 dismiss();
                                                 break;
                                             case  1:
                                                 progressDialog.dismiss();
                                                 listener.onDialogResult(true, (String)msg.obj);                                                 
                                                 dismiss();
                                                 break;
                                         }
                                     }
                                 };

    public void onStop()
    {
        // progressDialog is still null if no download was started, so the resulting
        // NullPointerException is caught and only logged.
        try {
            progressDialog.dismiss();
        }catch (NullPointerException e){
            //progressDialogがnullを参照している可能性がある
            Log.w("PUBLIS", "UrlDownloaderDlg:it's already dismissed !");
        }
    }

    public final void showError(String msg)
    {
        AlertDialog dialog =
        new AlertDialog.Builder(context)
            .setTitle(resources.getString(R.string.error))
            .setMessage(msg)
            .setPositiveButton(resources.getString(R.string.browse_ok),
                               new DialogInterface.OnClickListener()
                               {
                                   // Empty on purpose: the positive button closing the alert is
                                   // enough.
                                   public void onClick(DialogInterface dialog, int whichButton){  }
                               }
            )
            .show();
        MGDialogManager.registerDialogContext(dialog, context);
    }
}
