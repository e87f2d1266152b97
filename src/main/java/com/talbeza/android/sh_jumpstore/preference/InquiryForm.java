/*
 * Shows an inquiry form with name, mail and message fields and a category spinner, and passes a
 * checked submission to InquirySendingHandler. On create, a GetCategoryTask loads the category
 * list in the background and fills both the spinner and the categories list, whose positions line
 * up one to one. sendInquiry later uses the spinner position to pick the token from that list. The
 * name, mail and message checkers run in turn, and only a fully valid form becomes an encoded body
 * posted as a HANDLE_CONFIRM message. The mail field is prefilled from the stored account, and a
 * span in the FAQ note opens the FAQ page.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.SLIM;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.preference.connect.gson.CategoryDataForGson;
import com.talbeza.android.sh_jumpstore.preference.connect.gson.CategoryDataForGson.InquiryCategory;
import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class InquiryForm extends CustomActivity {
    private EditText nameEditText;
    private EditText mailEditText;
    private EditText inquiryEditText;
    private Spinner categorySpinner;
    private Handler sendingHandler;
    private Button sendButton;
    private AlertDialog.Builder dialogBuilder;
    private TextView privacyPolicyLink;

    /**
     * Token from the launching intent's category_id extra; the category that matches it, ignoring
     * case, is preselected once the list arrives.
     */
    private String categoryId = null;
    /**
     * Categories accepted from the server, in the same order as the spinner's names, so a spinner
     * position indexes straight into this list.
     */
    private List<InquiryCategory> categories = new ArrayList<InquiryCategory>();
    /**
     * The running fetch, or null once it has finished or been cancelled; onPause cancels it only
     * when the activity is finishing.
     */
    private GetCategoryTask categoryTask = null;

    /**
     * Endpoint the inquiry body is posted to, built once per instance from the store base URL.
     */
    private final String createUrl = SLIM.buildStoreUrl("inquiries/create_with_name_email");

    /**
     * Height the message field is stretched to; stays 0 until onWindowFocusChanged has measured
     * it.
     */
    private int inquiryHeight = 0;

    /**
     * Loads inquiry categories off the main thread behind a cancellable progress dialog, then
     * fills the category spinner back on the main thread.
     */
    private class GetCategoryTask extends AsyncTask<Void, Void, List<InquiryCategory>> {
        protected ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // No dialog is shown for an activity that is already closing.
            if (isFinishing()) {
                return;
            }
            String message = getString(R.string.inquiry_form_dialog_receiving_category);
            progressDialog = MGDialogManager.createMessageProgressDialog(InquiryForm.this, message, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog cancels the task, so onCancelled runs instead of
                    // onPostExecute.
                    cancel(true);
                }
            });
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected List<InquiryCategory> doInBackground(Void... params) {
            // A null return here, like each failure below, leaves categories empty and the spinner
            // disabled.
            if (MGConnectionManager.isNetworkOffline()) {
                // 通信状態がアクセスポイントに接続していない場合
                return null;
            }
            // The product code is sent as the aid query parameter.
            MGConnectionManager.MGResponse response = MGConnectionManager.sendRequest(MGConnectionManager.CATEGORY_LIST_URL + "?aid=" + SLIM_CONFIG.productCode, null, true, true, -1, -1);
            // A missing response is replaced with an empty one so the status lookup below still
            // runs instead of failing on null.
            if (response == null) {
                response = new MGConnectionManager.MGResponse();
            }
            // Download Category Map
            int result = MGConnectionManager.getResultCode(response.statusCode);
            // Any nonzero result code counts as a failed download.
            if (result != 0) {
                Log.e("PUBLIS", "InquiryForm:GetCategoryTask fail to receive category from server : response = " + result);
                return null;
            }

            // Skips parsing when the task was cancelled while the request was in flight.
            if (isCancelled()) {
                return null;
            }

            return parseCategoryMap(response.body);
        }

        @Override
        protected void onPostExecute(List<InquiryCategory> result) {
            // Cleared first so that onPause no longer tries to cancel a task that has finished.
            categoryTask = null;
            if (isFinishing()) {
                return;
            }
            progressDialog.dismiss();

            // すべてのcategory_display_nameとcategory_id_tokenを取得
            List<String> names = new ArrayList<String>();
            // Position to preselect; it stays 0, the first entry, when categoryId is null or
            // matches nothing, and if several tokens match, the last one wins.
            int n = 0;
            if (result != null) {
                for(InquiryCategory category : result) {
                    // Entries without a token or without a display name are skipped, so names and
                    // categories always grow together and share indexes.
                    if (category.inquiry_category_id_token != null) {
                        String categoryName = category.display_name;
                        if (categoryName == null) {
                            continue;
                        }

                        names.add(categoryName);
                        categories.add(category);
                        if (categoryId != null && categoryId.equalsIgnoreCase(category.inquiry_category_id_token)) {
                            n = categories.size() - 1;
                        }
                    }
                }
            }

            // With nothing to choose, the spinner is disabled and sendInquiry sends no category.
            if (categories.isEmpty()) {
                categorySpinner.setEnabled(false);
                return;
            }
            categorySpinner.setEnabled(true);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(InquiryForm.this,
                                                                    android.R.layout.simple_spinner_item,
                                                                    names.toArray(new String[]{}));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categorySpinner.setAdapter(adapter);
            // Example: categoryId "b" with accepted tokens a, B, c gives n = 1, so the second name
            // is selected.
            categorySpinner.setSelection(n);
        }

        @Override
        protected void onCancelled() {
            // Reached when the progress dialog or onPause cancels the task; the spinner is left
            // disabled.
            categoryTask = null;
            if (isFinishing()) {
                return;
            }
            progressDialog.dismiss();
            categorySpinner.setEnabled(false);
        }

        /**
         * Decodes the body as UTF-8 JSON into CategoryDataForGson and returns its
         * inquiry_categories list; null data, a decoding failure or malformed JSON each give null
         * after a log line.
         */
        private List<InquiryCategory> parseCategoryMap(byte[] data) {
            if (data == null) {
                Log.e("PUBLIS", "InquiryForm:parseCategoryMap data is null");
                return null;
            }

            String json = null;
            try {
                json = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (json == null) {
                Log.e("PUBLIS", "InquiryForm:parseCategoryMap fail to encode json");
                return null;
            }

            Gson gson = new Gson();
            CategoryDataForGson categoryMap = null;
            try {
                // Both syntax errors and general parse errors are caught and leave categoryMap
                // null.
                categoryMap = gson.fromJson(json, CategoryDataForGson.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JsonParseException e) {
                e.printStackTrace();
            }

            if (categoryMap == null) {
                Log.e("PUBLIS", "InquiryForm:parseCategoryMap fail to parse json");
                return null;
            }

            return categoryMap.inquiry_categories;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inquiryform);

        // The title is set only if a view with the platform title id exists.
        TextView title = (TextView) findViewById(android.R.id.title);
        if (title != null) {
            title.setText(getResources().getString(R.string.setting_inquiry));
        }

        SpannableString faq = new SpannableString(getString(R.string.frequently_questions_note));
        // Characters 11 to 16 of the note (the end index 17 is exclusive) become a clickable,
        // coloured, underlined FAQ link, so these offsets must stay in step with that string
        // resource.
        faq.setSpan(new FaqLinkSpan(this), 11, 17, 0);
        faq.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.textTitleColor)), 11, 17, 0);
        faq.setSpan(new FaqUnderlineSpan(this), 11, 17, 0);

        final TextView tv = (TextView) findViewById(R.id.inquiryform_tv_frequently_question);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(faq);

        // The handler is created here on the main thread, so its dialogs and callbacks run on that
        // thread.
        sendingHandler = new InquirySendingHandler(this);

        nameEditText = (EditText) findViewById(R.id.inquiryform_edittext_yourname);
        mailEditText = (EditText) findViewById(R.id.inquiryform_edittext_mailaddr);
        inquiryEditText = (EditText) findViewById(R.id.inquiryform_edittext_inquiry);

        dialogBuilder = new AlertDialog.Builder(this);
        // Keys that MGDialogManager.shouldConsumeKey selects are swallowed while a validation
        // dialog is open.
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (MGDialogManager.shouldConsumeKey(keyCode)) {
                    return true;
                }
                return false;
            }
        });
        // sendInquiry reuses this one builder for every validation error, and only its message
        // changes between uses.
        dialogBuilder.setPositiveButton(R.string.inquiry_form_dialog_button_close, null);

        sendButton = (Button) findViewById(R.id.inquiryform_button_send);
        sendButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        sendInquiry();
                    }
                });

        privacyPolicyLink = (TextView)findViewById(R.id.inquiryform_tv_link_privacypolicy);
        privacyPolicyLink.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event){
                // Any touch event on the link opens the privacy policy page in
                // SettingWebViewActivity; returning false leaves the event to the view's normal
                // handling.
                if(v.getId() == privacyPolicyLink.getId()){
                    // プライバシーポリシーURLを開く
                    Intent intent = new Intent();
                    intent.setClass(InquiryForm.this, SettingWebViewActivity.class);
                        intent.putExtra("data", getResources().getString(R.string.setting_privacy_policy_url));
                    intent.putExtra("title", getResources().getString(R.string.setting_privacy_policy));
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                return false;
            }
        });
        // The window resizes around the soft keyboard, and the keyboard starts hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                                     WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final View categoryTitle = findViewById(R.id.inquiryform_title_category);
        categorySpinner = (Spinner) findViewById(R.id.inquiryform_category_spinner);

        categoryTitle.setVisibility(View.VISIBLE);
        categorySpinner.setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        if (intent != null) {
            // An optional category_id extra picks the category to preselect.
            categoryId = intent.getStringExtra("category_id");
        }

        categoryTask = new GetCategoryTask();
        // Runs on the thread pool executor instead of the default serial one, so it does not wait
        // behind other AsyncTasks.
        categoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // アカウント情報の取得
        String accountStr = ((PBApplication)getApplication()).getAccountManager().getAccount();
        // Prefills the mail field from the stored account, or clears it when there is none.
        if (accountStr != null) {
            mailEditText.setText(accountStr);
        }
        else {
            mailEditText.setText("");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The fetch is cancelled only when the activity is closing; a plain pause, such as opening
        // the FAQ page, lets it finish.
        if (isFinishing()) {
            if (categoryTask != null) {
                categoryTask.cancel(true);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        // お問い合わせ欄の高さを送信ボタンの上端までに合わせる
        if(inquiryHeight <= 0) {
            // Measured once: the message field is sized to end 15 pixels above the top of the send
            // button. Example: a button top of 900 and a field top of 300 give 900 - 15 - 300 =
            // 585. A result of zero or less is measured again on the next focus change.
            int buttonMargin = 15;

            // お問い合わせボタンの位置を取得
            Rect buttonRect = new Rect();
            // Global coordinates let the two views be compared whatever their parent layouts are.
            sendButton.getGlobalVisibleRect(buttonRect);

            Rect contentRect = new Rect();
            inquiryEditText.getGlobalVisibleRect(contentRect);

            // ボタンの位置からお問い合わせ欄の高さを算出
            inquiryHeight = buttonRect.top - buttonMargin - contentRect.top;
        }

        // お問い合わせ欄にセットする
        inquiryEditText.setHeight(inquiryHeight);
    }

    /**
     * Runs the name, mail and message checkers in that order; the first error puts its message on
     * the shared dialog and stops the send.
     */
    private void sendInquiry() {
        // 入力内容のチェック
        InquiryUserNameChecker nameChecker = new InquiryUserNameChecker(nameEditText);
        boolean validData = false;
        if (nameChecker.getResult() == InquiryContentsChecker.Result.ERROR) {
            dialogBuilder.setMessage(nameChecker.getErrorCode());
        } else {
            InquiryEmailChecker emailChecker = new InquiryEmailChecker(mailEditText);
            if (emailChecker.getResult() == InquiryContentsChecker.Result.ERROR) {
                dialogBuilder.setMessage(emailChecker.getErrorCode());
            } else {
                InquirySentenceChecker sentenceChecker = new InquirySentenceChecker(inquiryEditText);
                if (sentenceChecker.getResult() == InquiryContentsChecker.Result.ERROR) {
                    dialogBuilder.setMessage(sentenceChecker.getErrorCode());
                } else {
                    validData = true;
                }
            }
        }

        if (validData == false) {
            // 入力エラーのダイアログを表示する
            AlertDialog dialog = dialogBuilder.show();
            MGDialogManager.registerDialogContext(dialog, this);
            return;
        }

        String name = nameEditText.getText().toString();
        String email = mailEditText.getText().toString();
        String content = inquiryEditText.getText().toString();

        String category = null;

        // The spinner position indexes categories; -1 when no adapter was set, or any position out
        // of range, sends no category.
        int n = categorySpinner.getSelectedItemPosition();
        if (n >= 0 && n < categories.size()) {
            category = categories.get(n).inquiry_category_id_token;
        }

        String body = createInquiryBody(name, email, content, category);

        InquiryMessage m = new InquiryMessage(createUrl, body);
        // Hands over to the handler's confirmation step; nothing is posted to the server until the
        // user confirms there.
        sendingHandler.sendMessage(sendingHandler.obtainMessage(InquirySendingHandler.HANDLE_CONFIRM, m));
    }

    /**
     * Called from FaqLinkSpan; opens the FAQ URL and title in SettingWebViewActivity.
     */
    void openFaq() {
        Intent faq = new Intent();
        faq.setClass(InquiryForm.this, SettingWebViewActivity.class);
        faq.putExtra("data", getResources().getString(R.string.frequently_asked_question_url));
        faq.putExtra("title", getResources().getString(R.string.frequently_asked_question));
        faq.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(faq);
    }

    // 問い合わせ送信時に必要な文字列作成Utility
    private String createInquiryBody(String name, String email, String content, String categoryToken) {
        // Builds a form body of inquiry[...] keys joined by &: subject, message, optional name and
        // email, app version, system string and an optional category token.
        StringBuilder parameter = new StringBuilder();
        StringBuilder deviceStr = new StringBuilder();
        String subject = null;

        // Stays "unknown" if the package lookup fails.
        String version = new String("unknown");
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PUBLIS", "InquiryForm:" + (e.getMessage() == null ? "Not found GET_META_DATA": e.getMessage()));
        }

        // Device string such as Android9(Maker Model): the OS release, then manufacturer and model
        // in parentheses.
        deviceStr.append("Android");
        deviceStr.append(android.os.Build.VERSION.RELEASE.toString());
        deviceStr.append("(");
        deviceStr.append(android.os.Build.MANUFACTURER);
        deviceStr.append(" ");
        deviceStr.append(android.os.Build.MODEL);
        deviceStr.append(")");

        subject = getResources().getString(R.string.inquiry_form_post_param_subject);

        // A missing subject resource stops the build with an exception instead of sending without
        // a subject.
        if (subject == null) {
            throw new RuntimeException("InquiryForm:createInquiryBody(): subject is null");
        }

        String appName = getResources().getString(R.string.app_name);
        // The subject resource is a format string, and the app name is inserted into it.
        subject = String.format(subject, appName);
        try {
            parameter.append("inquiry[subject]=");
            // Free-text values pass through StringUtils.encodeUrl, while the version and device
            // string are appended as they are.
            parameter.append(StringUtils.encodeUrl(subject));

            parameter.append("&inquiry[message]=");
            parameter.append(StringUtils.encodeUrl(content));

            if (name != null) {
                parameter.append("&inquiry[name]=");
                parameter.append(StringUtils.encodeUrl(name));
            }
            if (email != null) {
                parameter.append("&inquiry[email]=");
                parameter.append(StringUtils.encodeUrl(email));
            }
            parameter.append("&inquiry[app_version]=");
            parameter.append(version);

            parameter.append("&inquiry[system_version]=");
            parameter.append(deviceStr.toString());

            // The category key is added only when a category was chosen.
            if(categoryToken != null) {
                parameter.append("&inquiry[inquiry_category_id_token]=");
                parameter.append(StringUtils.encodeUrl(categoryToken));
            }
        } catch (UnsupportedEncodingException ex) {
            // On an encoding failure, the parameters built up to that point are still returned.
            Log.e("PUBLIS", "InquiryForm:" + (ex.getMessage() == null ? "Specified unsupported encoding": ex.getMessage()));
            ex.printStackTrace();
        }

        return parameter.toString();
    }

    /**
     * Link span in the FAQ note; a tap calls back into the form to open the FAQ page.
     */
    static class FaqLinkSpan extends ClickableSpan {
        private final InquiryForm form;

        FaqLinkSpan(InquiryForm form) {
            this.form = form;
        }

        public void onClick(View widget) {
            form.openFaq();
        }
    }

    /**
     * Forces an underline on the FAQ link text; the form argument is not used.
     */
    static class FaqUnderlineSpan extends UnderlineSpan {
        FaqUnderlineSpan(InquiryForm form) {}

        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(true);
        }
    }
}
