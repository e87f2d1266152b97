package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.os.Handler;
import android.os.Message;

public class MGVideoControlView$3

	extends Handler
{
	MGVideoControlView$3(MGVideoControlView controlView)
	{
		this.controlView = controlView;
	}

	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		default:
			break;

		// Message 1 is the once-a-second poll; when the controls are hidden it is dropped and not
		// re-queued, so polling stops until something else sends a new message.
		case 1:
			if(controlView.isControlsVisible())
				controlView.updatePlayState();
			break;
		}
	}

	public MGVideoControlView controlView;

}
