/*
 * Handles the PPV rental-rights reply by looking for a right whose content ID matches the current
 * content. On a match it either goes straight to purchase handling or first moves the saved rental
 * status on to the next content. With no match it falls through to the coin-info request. All of
 * this work is posted to the EndFunction handler, so it runs after the listener returns.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.PpvManager;
import com.talbeza.android.sh_jumpstore.common.PpvRentalRight;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;
import com.talbeza.android.sh_jumpstore.store.model.RentalWorkStatus;

import java.util.Iterator;
import java.util.List;

public class EndFunction$EndFunctionPrepareTask$8 implements PpvManager.GetPpvRentalRightListener {
	public final EndFunction.EndFunctionPrepareTask task;

	public EndFunction$EndFunctionPrepareTask$8(EndFunction.EndFunctionPrepareTask task) {
		this.task = task;
	}

	@Override
	public void onPpvRentalRightsReceived(int code, List<PpvRentalRight> rights) {
		// code and rights are captured by the posted Runnable and read only when it runs.
		this.task.endFunction.handler.post(new Runnable() {
			@Override
			public void run() {
				// The activity may have closed before the post runs, and then nothing happens.
				if (!EndFunction$EndFunctionPrepareTask$8.this.task.endFunction.isActivityAlive()) {
					return;
				}
				// A non-zero code is shown as it is, while a null list with code 0 is shown as -1.
				if (code != 0)
				{
					EndFunction$EndFunctionPrepareTask$8.this.task.endFunction.showPurchaseError(code);
					return;
				}
				if (rights == null) {
					EndFunction$EndFunctionPrepareTask$8.this.task.endFunction.showPurchaseError(-1);
					return;
				}
				// Only the first right with a matching, non-null content ID is acted on, because
				// every branch inside the match returns.
				Iterator<PpvRentalRight> iterator = rights.iterator();
				while (iterator.hasNext())
				{
					String contentId = iterator.next().getContentId();
					if (contentId != null && contentId.equals(EndFunction$EndFunctionPrepareTask$8.this.task.endFunction.currentContent.contentsId))
					{
						EndFunction endFunction = EndFunction$EndFunctionPrepareTask$8.this.task.endFunction;
						RentalWorkStatus rentalStatus = endFunction.databaseManager.getRentalWorkStatus(endFunction.currentContent.getBannerUrl());
						// With no saved status for this work's banner URL, purchase handling goes
						// ahead without writing anything.
						if (rentalStatus == null)
						{
							EndFunction.EndFunctionPrepareTask.handlePurchase(EndFunction$EndFunctionPrepareTask$8.this.task);
							return;
						}
						String statusContentId = rentalStatus.getContentsId();
						// A saved status that names this same content is moved forward to the next
						// content before purchase. A status that names other content goes straight
						// to purchase handling.
						if ((statusContentId != null) && (statusContentId.equals(EndFunction$EndFunctionPrepareTask$8.this.task.endFunction.currentContent.contentsId)))
						{
							EndFunction endFunction1 = EndFunction$EndFunctionPrepareTask$8.this.task.endFunction;
							StoreUtils.getNextContent2(endFunction1.purchaseManager, endFunction1.currentContent,
							new StoreUtils.GetNextContentListener()
							{
								@Override
								public void onNextContent(int code, MGOnlineContentsListItem nextContent) {
									if (!EndFunction$EndFunctionPrepareTask$8.this.task.endFunction.isActivityAlive()) {
										return;
									}
									// On success the status is rewritten with the current
									// content's ID and category. The next content's ID, category
									// and title are written only when that content exists and
									// allowsDownload; otherwise null, 0 and null are stored. On
									// failure the viewer closes.
									if (code ==0)
									{
										String selectedContentsId = null;
										String selectedTitle = null;
										int selectedCategory = 0;
										if ((nextContent != null) && (nextContent.allowsDownload()))
										{
											selectedContentsId = nextContent.contentsId;
											selectedCategory = nextContent.getCategory();
											selectedTitle = EndFunction.EndFunctionPrepareTask.titleOf(EndFunction$EndFunctionPrepareTask$8.this.task, nextContent);
										}
										EndFunction current1 = EndFunction$EndFunctionPrepareTask$8.this.task.endFunction;
										MGDatabaseManager databaseManager = current1.databaseManager;
										String bannerUrl = current1.currentContent.getBannerUrl();
										MGOnlineContentsListItem current = EndFunction$EndFunctionPrepareTask$8.this.task.endFunction.currentContent;
										databaseManager.updateRentalWorkStatus(bannerUrl, current.contentsId, current.getCategory(), selectedContentsId, selectedCategory, selectedTitle);
										EndFunction.EndFunctionPrepareTask.handlePurchase(EndFunction$EndFunctionPrepareTask$8.this.task);
										return;
									}
									EndFunction$EndFunctionPrepareTask$8.this.task.endFunction.handler.finishViewer();
								}
							});
							return;
						}
						EndFunction.EndFunctionPrepareTask.handlePurchase(EndFunction$EndFunctionPrepareTask$8.this.task);
						return;
					}
				}
				// This line is reached only when no right matched, including when the list is
				// empty.
				EndFunction.EndFunctionPrepareTask.requestCoinInfo(EndFunction$EndFunctionPrepareTask$8.this.task);
			}
		
		});
	}
}
