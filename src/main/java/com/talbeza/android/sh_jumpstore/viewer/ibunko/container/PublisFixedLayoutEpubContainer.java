/*
 * Backs a fixed-layout EPUB container by handing file access and download handling to one
 * FileSystemContainerUtils, which the constructor builds and then gives the download listener and
 * content check. openContent, onDownloadNotify and getCurrentTarget each forward straight to that
 * helper. close runs the base class close first and then clears the helper's listeners.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko.container;

import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.epub.FileSystemContainerUtils;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.epub.FileSystemContainerUtils.DownloadNotifyType;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.epub.FileSystemContainerUtils.NotifyDownloadTargetInterface;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.epub.FileSystemContainerUtils.PublisFileSystemContainerInterface;
import com.talbeza.bookreader.container.AbstractFixedLayoutEpubContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Publis用固定レイアウトEPUBコンテナ
 *
 */
public class PublisFixedLayoutEpubContainer extends AbstractFixedLayoutEpubContainer implements
		PublisFileSystemContainerInterface {

	/**
	 * Final and built once per container; every override below forwards to it, so the container
	 * keeps no file or download state of its own.
	 */
	public final FileSystemContainerUtils fileSystemUtils;

	public PublisFixedLayoutEpubContainer(MGPurchaseContentsManager contentManager,
			MGFileManager storeFileManager, String fullPath, String serverId,
			BookInfoUtils.FileMode fileMode,
			String currentTarget, NotifyDownloadTargetInterface listener,
			ContentCheckUtil.ContentCheckUtilForViewer checkUtil) {
		fileSystemUtils = new FileSystemContainerUtils(contentManager, storeFileManager,
				fullPath, serverId, currentTarget, fileMode);
		fileSystemUtils.setNotifyDownloadTargetListener(listener);
		fileSystemUtils.setContentCheckUtil(checkUtil);
	}

	@Override
	public boolean onDownloadNotify(DownloadNotifyType notifyType, String targetInfo) {
		return fileSystemUtils.handleDownloadNotify(notifyType, targetInfo);
	}

	@Override
	public void close() {
		// An IOException from the base close is only printed, so clearListeners below still runs
		// even when closing the base container fails.
		try {
			super.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		fileSystemUtils.clearListeners();
	}

	@Override
	public InputStream openContent(String contentLocation) throws IOException {
		return fileSystemUtils.openFile(contentLocation);
	}

	@Override
	public String getCurrentTarget() {
		return fileSystemUtils.getLastQueuedTarget();
	}
}
