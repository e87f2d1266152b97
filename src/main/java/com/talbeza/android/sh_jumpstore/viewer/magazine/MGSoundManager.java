/*
 * Plays at most one effect sound and one background track for the magazine viewer. The public
 * calls store their arguments in volatile fields of the handler and post a message, first dropping
 * any pending message of the same kind, so only the newest request of each kind runs.
 * handleMessage passes the work to a single low-priority executor thread, where startPlayer builds
 * players and releasePlayer hands them to a separate fade scheduler that lowers their volume and
 * then frees them. Until initExecutor or resumeAll creates the executor, and again after the
 * SHUTDOWN message clears it, incoming messages are dropped rather than queued.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 雑誌ビューワでの音再生を管理するクラス。<br>
 * 
 * {@code bgm} と {@code se} をそれぞれ1つずつ再生します。
 * 再生・停止の要求は <code>SMHandler</code> へのメッセージとして受け付け、
 * 実際の処理は executor のスレッドで実行されます。
 */
public class MGSoundManager implements MediaPlayer.OnCompletionListener {

	/** 再生管理ハンドラ。{@code what}メッセージにより次の処理を行います。<br>
	 * <ul>
	 * <li>what=1:&nbsp; 再生中のSEを解放し、新しいSEを再生します。</li>
	 * <li>what=2:&nbsp; SEを解放します。</li>
	 * <li>what=3:&nbsp; 同じBGMが再生中でなければ再生中のBGMを解放し、新しいBGMを再生します。</li>
	 * <li>what=4:&nbsp; BGMを解放します。</li>
	 * <li>what=5:&nbsp; {@link #executor}をShutdownします。</li>
	 * <li>what=6:&nbsp; {@link SeChangeState}を実行し、範囲外となった音を解放します。</li>
	 * </ul>
	 */
	private class SMHandler extends Handler {
		
		/** SE再生をする場合に値を設定するファイルパス */
		public volatile String sePath;
		
		/** SE再生をする場合に値を設定する最小音量 */
		public volatile int seVolumeLow;
		
		/** SE再生をする場合に値を設定する最大音量 */
		public volatile int seVolumeHigh;
		
		/** SE再生をする場合に値を設定するループ回数 */
		public volatile int seLoopCount;
		
		/** BGM再生をする場合に値を設定するファイルパス */
		public volatile String bgmPath;
		
		/** BGM再生をする場合に値を設定する最小音量 */
		public volatile int bgmVolumeLow;
		
		/** BGM再生をする場合に値を設定する最大音量 */
		public volatile int bgmVolumeHigh;
		
		/** BGM再生をする場合に値を設定するループ回数 */
		public volatile int bgmLoopCount;
		
		/** 再生中の音の範囲判定に使用する値 */
		public volatile int seChangeVolume;
		
		/** メッセージを処理可能な場合 true */
		public volatile boolean ready;

		/**
		 * The no-argument Handler constructor binds to the Looper of the calling thread, so the
		 * manager must be built on a thread that has one; all messages are then handled on that
		 * thread.
		 */
		private SMHandler() {
			super();
		}
		
		// MGSoundManager.this の参照を取得し易くするメソッドを定義
		final MGSoundManager getManager() {
			return MGSoundManager.this;
		}
	
		@Override
		public void handleMessage(Message msg) {
			// A message that arrives with no executor is lost, not deferred; it will not run after
			// a later resumeAll.
			if (!ready || executor == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				executor.execute(new Runnable() {
					@Override
					public void run() {
						// 古い状態を片付け
						releasePlayer(sePlayer);
						
						// 新しい状態を設定
						seItem = getManager().createSoundItem(OPTION_CHANNEL_SE, sePath, seLoopCount, seVolumeLow, seVolumeHigh);
						// The task reads sePath and the other fields when it runs, not when the
						// message was posted, so a newer playSe call made in between wins;
						// startPlayer may return null, which leaves the SE channel empty.
						sePlayer = getManager().startPlayer(seItem);
					}
				});
				break;
				
			case 2:
				executor.execute(new Runnable() {
					@Override
					public void run() {
						// 古い状態を片付け
						releasePlayer(sePlayer);
					}
				});
				break;
				
			case 3:
				executor.execute(new Runnable() {
					@Override
					public void run() {
						
						// 同じBGMが再生中の場合true
						boolean isPlaying = getManager().isPlaying(OPTION_CHANNEL_BGM, bgmPath);
						if (!isPlaying) {
							// 古い状態を片付け
							releasePlayer(bgmPlayer);
						}
						// 新しい状態を設定
						bgmItem = getManager().createSoundItem(OPTION_CHANNEL_BGM, bgmPath, bgmLoopCount, bgmVolumeLow, bgmVolumeHigh);
						// When the same BGM is already playing, the player keeps running but
						// bgmItem is still replaced, so its loop count and volume range take the
						// new values.
						if (!isPlaying){
							bgmPlayer = getManager().startPlayer(bgmItem);
						}
					}
				});
				break;
			case 4:
				executor.execute(new Runnable() {
					@Override
					public void run() {
						// 古い状態を片付け
						releasePlayer(bgmPlayer);
					}
				});
				break;
			case 5:
				// shutdown still lets tasks already queued run, so releases posted before
				// SHUTDOWN, as stopAll does, still finish.
				executor.shutdown();
				executor = null;
				break;
			case 6:
				executor.execute(new SeChangeState(seChangeVolume));
				break;
				
			default:
				break;
			}
		}
	}
	
	/**
	 * 再生中の音をすべて解放し、executorを終了します。
	 */
	public synchronized void stopAll() {
		if (isChannelPlaying(OPTION_CHANNEL_SE)) {
			restartChannelTimer(RELEASE_SE, 0);
		}
		if (isChannelPlaying(OPTION_CHANNEL_BGM)) {
			restartChannelTimer(RELEASE_BGM, 0);
		}
		// SHUTDOWN is posted after the release messages with the same zero delay, so the handler
		// handles it last.
		restartChannelTimer(SHUTDOWN, 0);
	}

	/** 管理する{@code MediaPlayer}の {@code channel} の値。 */
	// 効果音
	/* package */static final int OPTION_CHANNEL_SE  = 1;
	// BGM
	/* package */static final int OPTION_CHANNEL_BGM = 2;

	/**
	 * SMHandler が処理するメッセージの種類です。
	 */
	/* package */static final int START_SE      = 1;
	/* package */static final int RELEASE_SE    = 2;
	/* package */static final int START_BGM     = 3;
	/* package */static final int RELEASE_BGM   = 4;
	/* package */static final int SHUTDOWN      = 5;
	/* package */static final int CHANGE_VOLUME = 6;

	/** 親となる Activity */
	public final MGViewerActivity activity;

	public final ContentCheckUtil.ContentCheckUtilForViewer contentChecker;

	public volatile MediaPlayer sePlayer = null;
	public volatile MediaPlayer bgmPlayer = null;
	/**
	 * onCompletion and releasePlayer read these items to get the loop count and the temp file path
	 * of the matching player.
	 */
	public volatile MGSoundItem seItem = null;
	public volatile MGSoundItem bgmItem = null;

	public SMHandler handler;

	/**
	 * 再生要求を受けた場合にtrueが代入されます。
	 */
	public volatile boolean active = false;

	public ExecutorService executor = null;
	public ScheduledExecutorService fadeScheduler = null;
	/**
	 * Guarded by lock; holds every player whose fade is still in progress, so onCompletion leaves
	 * them alone.
	 */
	public final Set<MediaPlayer> fadingPlayers = new HashSet<MediaPlayer>();
	public final Object lock = new Object();

	/**
	 * コンストラクタ。
	 * @param activity Parent Activity
	 */
	public MGSoundManager(MGViewerActivity activity) {
		this.activity = activity;
		this.handler = new SMHandler();
		this.handler.ready = true;
		contentChecker = new ContentCheckUtil.ContentCheckUtilForViewer(
				this.activity,
				this.activity.fileManager,
				this.activity.purchaseContentsManager,
				this.activity.contentId);
		contentChecker.setListener(new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {
			@Override
			public void onContentDeleted() {
				MGSoundManager.this.activity.finish();
			}

		});
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A player that is already fading out is left to its fade; any other player that isn't the
		// current BGM player is counted against seItem.
		synchronized (lock) {
			if (fadingPlayers.contains(mp)) {
				return;
			}
		}
		MGSoundItem s = (bgmPlayer == mp) ? bgmItem : seItem;
		// With loopCount 3 the first completion leaves 2 and restarts, the second leaves 1 and
		// restarts, and the third reaches 0 and releases, so the sound plays three times in all; a
		// count of 0 also releases after the first play.
		s.loopCount--;
		if (s.loopCount > 0) {
			mp.start();
		} else {
			releasePlayer(mp);
		}
	}

	/**
	 * 指定の効果音を再生し始めます。
	 *
	 * @param se    再生する効果音のURI
	 * @param looping 再生するloop回数 (-1 でループ再生)
	 * @param minVolume 最小音量
	 * @param maxVolume 最大音量
	 */
	public void playSe(String se, int looping, int minVolume, int maxVolume) {

		// Set before the sound-enabled check, so isActive reports a request even when nothing was
		// played.
		this.active = true;

		// サウンドが無効の場合は再生しない
		if (!ViewerUtil.isSoundEnabled()) {
			return;
		}

		handler.sePath = se;
		handler.seLoopCount = looping;
		handler.seVolumeLow = minVolume;
		handler.seVolumeHigh = maxVolume;

		// 未処理の同じメッセージは破棄する
		if (handler.hasMessages(START_SE)) {
			handler.removeMessages(START_SE);
		}
		handler.sendMessageDelayed(handler.obtainMessage(START_SE), 0);
	}

	/**
	 * 指定の音を再生するplayerを作成し、再生を開始します。
	 * 暗号化されたコンテンツの場合は一時ファイルに展開して再生します。
	 *
	 * @return 作成したplayer。展開に失敗した場合は null
	 */
	public final synchronized MediaPlayer startPlayer(MGSoundItem item) {
		MediaPlayer mp = null;
		try {
			Uri uri = Uri.parse(item.uri);
			// An exception here or in the steps below is only printed: one thrown before the
			// player is created yields null, one thrown after yields the created but unstarted
			// player.
			if (uri.getScheme().equals("file")) {
				String path = uri.getPath();
				if (MGViewerUtil.isEncryptedContent(path, activity.contentId)) {
					// 展開に失敗した場合は再生を行わない
					String tempFilePath = MGViewerUtil.getTempFilePath(path);
					if (MGViewerUtil.DECRYPT_SUCCESS != MGViewerUtil.decryptToTempFile(tempFilePath, activity.contentId,
							activity.purchaseContentsManager.getContentsInfo().contentVersion, contentChecker,
							activity.getDid(), activity.getAltDid())) {
						return null;
					}
					// releasePlayer later deletes this same temp path, derived again from the
					// item's URI.
					uri = Uri.parse("file://" + tempFilePath);
				}
			}

			mp = new MediaPlayer();
			mp.setOnCompletionListener(this);
			mp.setDataSource(activity, uri);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setLooping(item.looping);
			mp.prepare();
			mp.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mp;
	}

	/**
	 * フェード処理の実行間隔(ミリ秒)。
	 */
	static private final int fadeDelayMS = 50;

	/**
	 * 指定のBGMを再生し始めます。
	 *
	 * @param bgm    再生するBGMのURI
	 * @param looping 再生するloop回数 (-1 でループ再生)
	 * @param minVolume 最小音量
	 * @param maxVolume 最大音量
	 */
	public void playBgm(String bgm, int looping, int minVolume, int maxVolume) {
		this.active = true;

		// サウンドが無効の場合は再生しない
		if (!ViewerUtil.isSoundEnabled()) {
			return;
		}

		handler.bgmPath = bgm;
		handler.bgmVolumeLow = minVolume;
		handler.bgmVolumeHigh = maxVolume;
		handler.bgmLoopCount = looping;

		if (handler.hasMessages(START_BGM)) {
			handler.removeMessages(START_BGM);
		}
		handler.sendMessageDelayed(handler.obtainMessage(START_BGM), 0);
	}

	/**
	 * playerをフェードアウトさせて解放し、再生に使用した一時ファイルを削除します。
	 */
	public final synchronized void releasePlayer(MediaPlayer targetPlayer) {
		if (targetPlayer == null) {
			return;
		}

		// The BGM branch continues the fade through scheduleRelease and the SE branch through
		// scheduleStop; both end in reset and release once the level reaches zero. Both start at
		// level 100.
		if (bgmPlayer == targetPlayer) {
			scheduleRelease(targetPlayer, 100);
			// The field is cleared at once while the fade goes on in the background, so
			// isChannelPlaying reports false and a new player can take the slot.
			bgmPlayer = null;
			MGFileManager.deleteRecursively(MGViewerUtil.getTempFilePath(Uri.parse(bgmItem.uri).getPath()));
		} else {
			// Any player that is not the current BGM player is treated as the SE player and its
			// temp file is found through seItem.
			scheduleStop(targetPlayer, 100);
			sePlayer = null;
			MGFileManager.deleteRecursively(MGViewerUtil.getTempFilePath(Uri.parse(seItem.uri).getPath()));
		}
	}

	/**
	 * playerのフェードアウトと、その後の解放を予約します。
	 */
	public void scheduleStop(final MediaPlayer mp, final int delay) {
		scheduleFade(mp, delay, false);
	}

	/**
	 * playerのフェードアウトを予約します。
	 * @param mp  playerのインスタンス
	 * @param delay 現在の音量レベル
	 * @param release 次回のフェードを scheduleRelease で予約する場合 true
	 */
	public final void scheduleFade(final MediaPlayer mp, final int delay, final boolean release) {
		synchronized (lock) {
			if (fadeScheduler == null) {
				fadeScheduler = Executors.newSingleThreadScheduledExecutor();
			}
			fadingPlayers.add(mp);
			// The local copy keeps the schedule call on this scheduler even if a finishing fade
			// nulls the field.
			final ScheduledExecutorService exec = fadeScheduler;
			exec.schedule(new Runnable() {

				@Override
				public void run() {

					// On false, fadePlayer has already scheduled the next step, which adds mp
					// again, so mp stays in the set until its final step.
					if (!fadePlayer(mp, delay, release)) {
						return;
					}

					synchronized (lock) {
						// フェード中のplayerがなくなったらschedulerを終了する
						fadingPlayers.remove(mp);
						// Once no fades remain the scheduler is shut down; the next scheduleFade
						// creates a new one.
						if (fadingPlayers.size() == 0) {
							fadeScheduler.shutdown();
							fadeScheduler = null;
						}
					}
				}
			}, fadeDelayMS, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * playerの音量を下げ、次のフェードを予約します。音量が0以下になった場合はplayerを解放します。
	 * @param mp
	 * @param delay 現在の音量レベル
	 * @param release 次回のフェードを scheduleRelease で予約する場合 true
	 * @return playerを解放した場合 true
	 */
	public final boolean fadePlayer(MediaPlayer mp, int delay, boolean release) {
		// Starting from 100, each step 50 ms apart lowers the level by 5: 95, 90, and so on down
		// to 5, then 0 resets and releases the player. That makes twenty steps, about one second.
		delay -= 5;
		if (delay > 0) {
			float volume = delay / 100.0f;
			mp.setVolume(volume, volume);
		} else {
			mp.reset();
			mp.release();
			return true;
		}

		if (release) {
			scheduleRelease(mp, delay);
		} else {
			scheduleStop(mp, delay);
		}
		return false;
	}

	/**
	 * playerのフェードアウトと、その後の解放を予約します。
	 */
	public void scheduleRelease(final MediaPlayer mp, final int delay) {
		scheduleFade(mp, delay, true);
	}

	/**
	 * 再生要求を受けたことがあるかを返します。
	 * @return
	 */
	public boolean isActive() {
		return this.active;
	}

	/**
	 * channelの再生状態について判定します。
	 *
	 * @param channel 判定する{@code channel}の種類
	 * @return {@code channel}が再生中の場合はtrue
	 */
	public boolean isChannelPlaying(int channel) {

		// Any channel value other than the BGM one selects the SE player.
		MediaPlayer mp = (OPTION_CHANNEL_BGM == channel) ? bgmPlayer : sePlayer;
		return mp != null && mp.isPlaying();
	}

	public final boolean isOutsideRange(MGSoundItem item, int volume) {
		// With a normal range, min 10 and max 20, a volume of 25 is outside and 15 inside. When
		// max is below min the range wraps: for min 20 and max 10, only volumes strictly between
		// 10 and 20 are outside, so 15 is outside and 5 or 25 are inside. With the default 0 and
		// 0, only 0 is inside.
		return (item.maxVolume >= item.minVolume && (volume < item.minVolume || item.maxVolume < volume)) ||
				(item.maxVolume <  item.minVolume && (volume < item.minVolume && item.maxVolume < volume));
	}

	private class SeChangeState implements Runnable {
		public final int volume;

		public SeChangeState(int volume) {
			this.volume = volume;
		}

		@Override
		public void run() {

			// This runs on the executor and posts release messages instead of releasing directly,
			// so the release goes through the same handler path as every other request.
			boolean stop = isChannelPlaying(OPTION_CHANNEL_SE) && isOutsideRange(seItem, volume);
			if (stop) {
				restartChannelTimer(RELEASE_SE, 0);
			}

			stop = isChannelPlaying(OPTION_CHANNEL_BGM) && isOutsideRange(bgmItem, volume);
			if (stop) {
				restartChannelTimer(RELEASE_BGM, 0);
			}
		}
	}

	/**
	 * 指定した音が現在再生中か判定します。
	 *
	 * @param channel チャンネル
	 * @return 同じ音が現在再生中ならtrue、そうでないならfalse
	 */
	public boolean isPlaying(int channel, String uri) {
		return isChannelPlaying(channel) && ((OPTION_CHANNEL_BGM == channel) ? bgmItem : seItem).uri.equals(uri);
	}

	/**
	 * 指定したメッセージを、未処理の同じメッセージを破棄したうえで送信します。
	 *
	 * @param channel 送信するメッセージの種類
	 * @param delayMSecs 送信までの遅延時間(ミリ秒)
	 */
	public void restartChannelTimer(int channel, int delayMSecs) {
		// The channel argument is really a message kind such as RELEASE_SE or SHUTDOWN, not an
		// OPTION_CHANNEL value.
		if (handler.hasMessages(channel)) {
			handler.removeMessages(channel);
		}
		handler.sendMessageDelayed(handler.obtainMessage(channel), delayMSecs);
	}

	public final synchronized MGSoundItem createSoundItem(int channel, String uri, int looping, int minVolume, int maxVolume) {
		MGSoundItem s = new MGSoundItem();
		s.uri = uri;
		// Only -1 means endless looping; any other value, including 0, is stored as is and counted
		// down in onCompletion.
		if (-1 == looping) {
			s.loopCount = 1;
			s.looping = true;
		} else {
			s.loopCount = looping;
			s.looping = false;
		}
		s.minVolume = minVolume;
		s.maxVolume = maxVolume;
		return s;
	}

	/**
	 * Lets sound play again after {@link #stopAll()}: a new executor takes the requests.
	 */
	public synchronized void resumeAll() {
		// The null check keeps repeated calls from creating a second executor.
		if (executor == null) {
			initExecutor();
		}
	}

	/**
	 * Handlerのメッセージ処理が使用する executor を作成します。
	 */
	public void initExecutor() {
		// 最低優先度のスレッドで実行する
		executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread soundThread = new Thread(r);
				// Minimum priority keeps player setup and decryption from competing with the UI
				// thread.
				soundThread.setPriority(Thread.MIN_PRIORITY);
				return soundThread;
			}
		});
	}

	/**
	 * 指定値の範囲外となった再生中の音を解放します。
	 *
	 * @param value 判定に用いる値
	 */
	public void changeSeState(int value) {
		scheduleSeChange(value);
	}

	/**
	 * 再生中の音の範囲判定を予約します。
	 *
	 * @param item 判定に用いる値
	 */
	public void scheduleSeChange(int item) {
		// If several calls come before the handler runs, only the last value is checked, because
		// the older message is dropped.
		handler.seChangeVolume = item;
		if (handler.hasMessages(CHANGE_VOLUME)) {
			handler.removeMessages(CHANGE_VOLUME);
		}
		handler.sendMessageDelayed(handler.obtainMessage(CHANGE_VOLUME), 0);
	}
}
