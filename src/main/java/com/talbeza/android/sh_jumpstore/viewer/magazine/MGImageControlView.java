/*
 * Forwards seek bar events to the viewer's GL handler as native commands, adding progressOffset to
 * each progress value: start, change and end map to commands 23, 24 and 25. Ending a drag at
 * progress 0 sends a tap at the screen center instead of the end command. viewerActivity must be
 * set before the bar is used.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.widget.SeekBar;

/** シークバーがタッチされたときの処理を実装するクラス。*/
    public class MGImageControlView implements SeekBar.OnSeekBarChangeListener{
        
        public MGViewerActivity viewerActivity;
        /**
         * For example progress 4 with offset 1 sends 5.
         */
        public int progressOffset;
        
        /**
         * fromUser is ignored, so changes set from code send command 24 as well.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
        		boolean fromUser) {
            
            // 24: シーク位置の変更
            viewerActivity.glView.handler.sendNativeCommand(24, progress + progressOffset);
            
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // 23: シーク開始
            viewerActivity.glView.handler.sendNativeCommand(23, seekBar.getProgress() + progressOffset);
        }
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Tests raw progress, before the offset is added.
            if (seekBar.getProgress() == 0){
            	viewerActivity.glView.handler.sendTap(viewerActivity.getScreenWidth() / 2,
            			viewerActivity.getScreenHeight() / 2, 2);
            }
            else{
                // 25: シーク終了
                viewerActivity.glView.handler.sendNativeCommand(25, seekBar.getProgress() + progressOffset);
            }
        }
    }
