package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.view.View;

public class MGVideoControlView$2

	implements View.OnClickListener
{
	MGVideoControlView$2(MGVideoControlView controlView)
	{
		this.controlView = controlView;
	}

	/**
	 * The close button ends playback and deletes any decrypted files.
	 */
	public void onClick(View view)
	{
		MGVideoControlView.getActivity(controlView)
		.finishPlayback();
	}

	public MGVideoControlView controlView;

}
