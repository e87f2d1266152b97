/*
 * Plays one video inside a rectangle of a full-screen activity, placed by the launching intent,
 * and returns a result code when it closes. The "fname" extra is played as a URI when it contains
 * "://", as a path when it is not encrypted, and otherwise is decrypted by an AsyncTask before
 * playing. Every path that finishes the activity first calls releaseVideo, directly or through
 * closeWithResult, which stops playback and deletes the decrypted file. Pausing, back, a
 * configuration change, video completion, deleted content or a tap outside the video ends the
 * activity, as does a tap inside it when there is no controller.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.util.WindowUtil;

public class MGInlineVideoActivity extends CustomActivity {
    public View videoBase; // 動画を配置する領域
    public VideoView videoView;  // 実際にvideoを再生するビューワ
    
    /**
     * Read by doInBackground on the worker thread; in the encrypted case it is trimmed before the
     * task starts, and releaseVideo passes its current value to deleteDecryptedFile.
     */
    public volatile String fileName = null;
    /**
     * Cleared by releaseVideo, so after the video is released onPause skips its first broadcast.
     */
    public boolean notifyOnPause = true;

    /**
     * Set when decryption starts and cleared in onPostExecute or onCancelled; cancelLoadTask acts
     * only while its status is RUNNING.
     */
    public AsyncTask<Void, Void, Integer> loadTask = null;
    
    /**
     * Created only for controllable videos; dispatchTouchEvent uses null to choose between
     * toggling the controls and closing on a tap inside the video.
     */
    public MediaController mediaController = null;
        
    public MGFileManager fileManager;
    public MGContentsManager contentsManager;
    public String did;
    public String altDid;
    
    public ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inlinevideo);

        // Applicationから各マネージャ等を取得する。
        PBApplication application = (PBApplication)getApplication();
        fileManager =  application.getFileManager();
        contentsManager = application.getPurchaseContentsManager();
        did =  application.getDid();
        altDid = application.getAltDid();
        // invoke content check util.
        contentCheckUtil = new ContentCheckUtil.ContentCheckUtilForViewer(this,
                                                         fileManager,
                                                         contentsManager,
                                                         contentsManager.getContentsInfo().contentId);
        // Result 3 marks a close because the content was deleted.
        contentCheckUtil.setListener(
                new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {

                    @Override
                    public void onContentDeleted() {
                        // content is deleted. close activity.
                        closeWithResult(3);
                    }

                });

        
        Intent intent = getIntent();
        WindowUtil.setFullScreen(getWindow(), true);
        
        // 座標などを受け取る
        int x = intent.getIntExtra("x_pos", 0);
        // Missing position extras default to 0, and missing sizes to WRAP_CONTENT.
        int y = intent.getIntExtra("y_pos", 0);
        final int w = intent.getIntExtra("width", ViewGroup.LayoutParams.WRAP_CONTENT);
        final int h = intent.getIntExtra("height", ViewGroup.LayoutParams.WRAP_CONTENT);
        
        videoBase = this.findViewById(R.id.inline_video_video_base);
        // The cast needs videoBase to sit in an AbsoluteLayout; dispatchTouchEvent later hit-tests
        // against these same params.
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)videoBase.getLayoutParams();
        lp.x = x;
        lp.y = y;
        lp.width = w;
        lp.height = h;
        videoBase.setLayoutParams(lp);
        
        videoView = (VideoView)findViewById(R.id.VideoView01);

        if (intent.getBooleanExtra("controllable", false)){
        	// 制御可能なビデオの場合
            mediaController = new MediaController(this);
            mediaController.setMediaPlayer(videoView);
            mediaController.setAnchorView(getWindow().getDecorView());
        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 再生が終了したら終了
                closeWithDefault();
            }
        });
        
        fileName = intent.getStringExtra("fname");
        if (fileName == null){
            // fileNameがnullの場合はエラー処理
            closeWithResult(-1);
            // Returning stops the rest of setup from running on a null name.
            return;
        }
        if (fileName.indexOf("://") != -1){
            // fileNameが"http://"や"https://"や"rtsp://"などの場合
            videoView.setVideoURI(Uri.parse(fileName));
            videoView.start();
        }
        else if (!MGViewerUtil.isEncryptedFile(fileName, fileManager)) {
            // 通常のローカルファイルの場合
            videoView.setVideoPath(fileName);
            videoView.start();
        }
        else {
            // 暗号化済みのコンテンツの場合、ここで復号させる
            fileName = fileName.substring(0, fileName.lastIndexOf(".") + 1);
            
            loadTask = new AsyncTask<Void, Void, Integer>() {
                                
                public ProgressDialog progressDialog;
                @Override
                public void onPreExecute() {
                    // ここにUIの処理を記述できる(起動スレッドはUI Threadになる)
                    progressDialog = new ProgressDialog(MGInlineVideoActivity.this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Now loading... Please wait.");
                    // Not cancelable, so it stays until onPostExecute or onCancelled dismisses it.
                    progressDialog.setCancelable(false);      
                    MGDialogManager.registerDialogContext(progressDialog, MGInlineVideoActivity.this);

                    progressDialog.show();
                }
                
                
                @Override
                public Integer doInBackground(Void... params) {
                    // ここに時間のかかる処理を記述する(起動スレッドはBackground Threadになる)

                    return MGViewerUtil.decryptVideo(MGInlineVideoActivity.this.fileName, fileManager, contentsManager, contentCheckUtil, did, altDid);

                }
                
                
                @Override
                public void onCancelled() {
                    // cancel(false) lets doInBackground finish; AsyncTask then calls this in place
                    // of onPostExecute, and the activity closes with -1.
                    loadTask = null;
                    if (progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    closeWithDefault();
                }
                
                
                @Override
                public void onPostExecute(Integer result){
                    // ここにUIの処理を記述できる(起動スレッドはUI Threadになる)
                    loadTask = null;
                    if (progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    
                    if (isCancelled()){
                        closeWithDefault();
                        return;
                    }
                    
                    // On RESULT_PENDING the activity stays open with the dialog gone and no video
                    // started; any other result closes with -1.
                    if (result == MGViewerUtil.RESULT_SUCCESS){
                        videoView.setVideoPath(MGInlineVideoActivity.this.fileName);
                        videoView.start();
                    }
                    else if (result == MGViewerUtil.RESULT_PENDING){
                        // 何もしない
                    }
                    else{
                        closeWithDefault();
                    }                
                }
                
            };
            loadTask.execute((Void) null);
        }
 
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_UP is examined and it is always consumed; other actions go through normal
        // dispatch.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)videoBase.getLayoutParams();
            
            int touchX = (int)event.getX();
            int touchY = (int)event.getY();
            
            // Edges count as inside: with lp.x = 100 and lp.width = 200, touchX 100 through 300 is
            // inside, while 99 or 301 is outside.
            if (touchX < lp.x || lp.x + lp.width < touchX
            		|| touchY < lp.y || lp.y + lp.height < touchY){
            	// 非ビデオプレイヤ領域がタップされた際には、本アクティビティをクローズする
            	// タップ位置は結果のIntentで返す

                releaseVideo();
            	// Result 2 carries the tap position, so this path calls releaseVideo and finish
            	// directly, since closeWithResult sets only a code.
            	Intent intent = new Intent();
            	intent.putExtra("touch_x", touchX);
            	intent.putExtra("touch_y", touchY);
            	setResult(2, intent);
                finish();
        		return true;
            }
            else if (mediaController != null){
            	// ビデオ領域内でタップされた場合は、mediaControllerの表示を切り替える
            	if (mediaController.isShown()){
            		mediaController.hide();
            	}
            	else{
            		mediaController.show();
            	}
            }
            else{
            	// mediaControllerがない場合、ビデオ領域内タップで
                // アクティビティを終了する
                closeWithResult(-1);

            }
            return true;
        }
        
        return super.dispatchTouchEvent(event);
    }
    
    @Override
    public void onBackPressed() {
    	// Replaces the default back handling so the video is released and -1 returned.
    	closeWithResult(-1);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A running decryption is cancelled and its onCancelled closes the activity; otherwise it
        // closes at once, so either way the activity ends.
        if(cancelLoadTask()) {
            return;
        }

        closeWithResult(-1);
        return;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Both branches below send the same broadcast again, so a pause sends it twice before
        // release and once after.
        if (notifyOnPause){
            ViewerUtil.sendOtherAppChangedBroadcast(this);
        }
        // Pausing ends the activity: a running decryption closes through onCancelled, otherwise
        // closeWithResult(-1) runs now.
        if (cancelLoadTask()){
            ViewerUtil.sendOtherAppChangedBroadcast(this);
        }
        else{
            closeWithResult(-1);
            ViewerUtil.sendOtherAppChangedBroadcast(this);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume; unlike the browser activities there is no paused flag.
        ViewerUtil.sendRestartRenderingBroadcast(this);
    }
    
    public final boolean cancelLoadTask(){
        // A task that is pending or finished returns false, and the caller closes directly.
        if(loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(false);
            // Hides the video area while the cancelled task finishes in the background.
            videoBase.setVisibility(View.GONE);
            return true;
        }
        return false;
    }
    
    public final void releaseVideo(){
        if (videoView.isPlaying()){
            videoView.stopPlayback();
        }
        MGViewerUtil.deleteDecryptedFile(fileName, fileManager);            	// 復号されたファイルを消す

        notifyOnPause = false;            	
    }
    
    public final void closeWithResult(int result){
        releaseVideo();	// ビデオの再生をとめる
        
        // releaseVideo runs before setResult and finish, so the decrypted file is removed on every
        // close through here.
        setResult(result);
        finish();
    }
    
    private void closeWithDefault(){
        // 終了の際のリザルト定義
        int result = -1;
        closeWithResult(result);
    }
}
