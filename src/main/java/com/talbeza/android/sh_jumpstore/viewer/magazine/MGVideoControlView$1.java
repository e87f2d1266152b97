package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.view.View;

public class MGVideoControlView$1

	implements View.OnClickListener
{
	MGVideoControlView$1(MGVideoControlView controlView)
	{
		this.controlView = controlView;
	}

	/**
	 * The play button toggles between pause and play, and its icon always shows the action that a
	 * tap will do next.
	 */
	public void onClick(View view)
	{
		if(MGVideoControlView.getVideoView(controlView)
		.isPlaying())
		{
			MGVideoControlView.getVideoView(controlView)
			.pause();
			MGVideoControlView.getPlayButton(controlView)
			.setImageResource(android.R.drawable.ic_media_play);
		} else
		{
			MGVideoControlView.getVideoView(controlView)
			.start();
			MGVideoControlView.getPlayButton(controlView)
			.setImageResource(android.R.drawable.ic_media_pause);
		}
	}

	public MGVideoControlView controlView;

}
