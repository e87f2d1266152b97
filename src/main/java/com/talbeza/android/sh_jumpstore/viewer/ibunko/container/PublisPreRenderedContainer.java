/*
 * Supplies a pre-rendered book's content by delegating file reading and download notifications to
 * one FileSystemContainerUtils. The constructor creates the helper and then attaches the download
 * listener and content check to it. openContent, onDownloadNotify and getCurrentTarget each pass
 * straight through to that helper, so the class adds no logic of its own on those paths. Apart
 * from its base class, it matches the fixed-layout EPUB container above member for member.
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
import com.talbeza.bookreader.container.AbstractPreRenderedContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * Publis用PreRenderedコンテナ
 *
 */
public class PublisPreRenderedContainer extends AbstractPreRenderedContainer implements
		PublisFileSystemContainerInterface {

    /**
     * Created once in the constructor and never replaced; all file reads, download notifications
     * and current-target queries go through this one instance.
     */
    public final FileSystemContainerUtils fileSystemUtils;

    public PublisPreRenderedContainer(MGPurchaseContentsManager contentManager,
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
        try{
            // super.close()はIOExceptionを宣言しないため、catch節を有効にするためのダミー
            if (false) {
                throw (IOException) null;
            }
            super.close();
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
        // Runs after the try block in every case, so the helper's listeners are cleared once the
        // base container has been closed, whether or not that close printed an error.
        fileSystemUtils.clearListeners();
    }

    @Override
    public InputStream openContent(String contentLocation) throws IOException {
        return fileSystemUtils.openFile(contentLocation);
    }

    @Override
    public String getCurrentTarget() {
        // Reports whatever target the helper queued last; this class keeps no copy of the
        // currentTarget passed to the constructor.
        return fileSystemUtils.getLastQueuedTarget();
    }
}
