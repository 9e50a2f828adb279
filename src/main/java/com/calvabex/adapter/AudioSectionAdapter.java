/*
 * Binds a list of audio content items into list rows of one to three cells, either one entry per
 * item or, when the podcast-segments resource flag is set, one nested row per entry of an item's
 * JSON media list. The adapter keeps the playing item and segment as two indexes. At construction
 * it restores them by matching the player fragment's current URL, remote or decoded local path,
 * and after each change it redraws with notifyDataSetChanged. Taps reach handleAudioItemClick,
 * which checks subscription status and the paymeter before playSegmentAudio hands a URL to the
 * player fragment. Download taps reach handleAudioDownloadClick, which starts or cancels a
 * DownloadManager job recorded in the shared AudioDownloadsModel singleton. When playback
 * completes, the adapter moves on to the next segment of the same item.
 */
package com.calvabex.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SubscriptionActivity;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.audiodownloads.AudioDownloadItem;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.ContentTable;
import com.calvabex.fragments.AudioPlayerFragment;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.fragments.PayMeterDialogFragment;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is both the player fragment's event listener and the click listener for single-item
 * cells; views carry their content index in their tag so clicks can be routed back to
 * mContentList.
 */
public class AudioSectionAdapter extends SectionFrontBaseAdapter implements AudioPlayerFragment.AudioPlayerEventListener, View.OnClickListener {

	/**
	 * Index into mContentList of the item loaded in the player, or -1 when none; the segment index
	 * is the position in that item's media list and stays -1 in the single-item layout.
	 */
	private int selectedAudioIndex = -1;
	private int selectedSegmentIndex = -1;

	private final AudioPlayerFragment audioPlayerFragment;
	/**
	 * Read once from resources at the end of the constructor and used only when single-item cells
	 * are bound.
	 */
	private final boolean mUseBGimage, bgIsDark;

	public AudioSectionAdapter(Context context, SectionHandler.NewsSection section,
			ArrayList<ContentTable.ContentItem> contents, ListView listView, AudioPlayerFragment audioPlayerFragment) {
		super(context, section, contents, listView, -1, -1);

		// Podcasts can list each media item of a content as a separate segment.
		if(mContext.getResources().getBoolean(R.bool.useSegmentsUIForPodCasts)) {
			super.setRowLayoutResource(R.layout.section_front_audio_segment_row);
		}else {
			super.setRowLayoutResource(R.layout.section_front_audio_row);
		}

		this.audioPlayerFragment = audioPlayerFragment;
		audioPlayerFragment.setPlayerEventListener(this);
		// The player may already hold audio when this adapter is built; its URL is used to restore
		// the highlighted row.
		String uri = audioPlayerFragment.getAudioUrl();
		boolean isLocalAudio = false;
		if(!TextUtils.isEmpty(uri)) {
			// Any URL not starting with "http" is taken as a local file path and URL-decoded, so a
			// path containing "%20" is compared with a space, as File.getPath() returns it.
			isLocalAudio = !uri.startsWith("http");
			if(isLocalAudio) {
				try {
					uri = URLDecoder.decode(uri, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		// In segment mode the break only leaves the inner loop, so a later item that also matches
		// overwrites both indexes; in single mode the first match ends the scan.
		if(!TextUtils.isEmpty(uri)) {
			for (int i = 0; i < contents.size(); i++) {
				ContentTable.ContentItem item = contents.get(i);

				if(mContext.getResources().getBoolean(R.bool.useSegmentsUIForPodCasts)) {
					try {
						// The media list is parsed as a JSON array of objects with "media",
						// "caption" and "duration" keys; a parse failure skips this item and the
						// scan goes on with the next.
						JSONArray jsonArray = new JSONArray(item.getMediaList());
						for (int j = 0; j < jsonArray.length(); j++) {
							JSONObject audioItem = jsonArray.getJSONObject(j);
							if (audioItem != null) {
								String audioUrl = audioItem.optString("media");
								// A local file is matched by the path it was downloaded to.
								if (isLocalAudio) {
									String fileName = audioUrl;
									// The download record is looked up by the remote media URL,
									// and its stored file name is resolved under the internal
									// files directory to compare with the player's path.
									AudioDownloadItem downloadItem = AudioDownloadsModel.getInstance().getDownloadedAudioInfo(fileName);
									if (downloadItem != null && uri.equals(new File(mContext.getFilesDir(), downloadItem.getFileName()).getPath())) {
										selectedAudioIndex = i;
										selectedSegmentIndex = j;
										break;
									}
								} else {
									if (uri.equals(audioUrl)) {
										selectedAudioIndex = i;
										selectedSegmentIndex = j;
										break;
									}
								}
							}
						}
					}catch(JSONException e) {
						e.printStackTrace();
					}

				}else {
					if (isLocalAudio) {
						String fileName = item.getUri();
						AudioDownloadItem downloadItem = AudioDownloadsModel.getInstance().getDownloadedAudioInfo(fileName);
						if (downloadItem != null && uri.equals(new File(mContext.getFilesDir(), downloadItem.getFileName()).getPath())) {
							selectedAudioIndex = i;
							break;
						}
					} else {
						if (uri.equals(item.getUri())) {
							selectedAudioIndex = i;
							break;
						}
					}
				}
			}
		}

		mUseBGimage = mContext.getResources().getBoolean(R.bool.use_section_front_background_image);
		bgIsDark = mContext.getResources().getBoolean(R.bool.section_front_background_image_is_dark);
	}

	/**
	 * Maps a row and column to a flat content index, e.g. with 3 columns row 2 cell 1 gives 2*3+1
	 * = 7. A cell past the end of the list is GONE in a single column so the row collapses, or
	 * INVISIBLE otherwise so the other cells keep their width; false is returned so getView can
	 * drop an empty single-column row.
	 */
	private boolean createCell(int row, int cellNumber, View v, ViewHolder holder) {
		int columns = super.getListColumnCount();
		int position = row * columns + cellNumber;
		if (position >= mContentList.size()) {
			v.setVisibility(columns == 1 ? View.GONE : View.INVISIBLE);
			return false;
		}

		v.setVisibility(View.VISIBLE);
		// The tag lets onClick recover the content index from the clicked view.
		v.setTag(position);

		if(mContext.getResources().getBoolean(R.bool.useSegmentsUIForPodCasts)) {
			createAudioSegmentsCell(v, holder, position);
		}else {
			createAudioCell(v, holder, position);
		}
		return true;
	}

	/**
	 * Fills the title, then inflates one audio_segment_item per media entry; each click lambda
	 * captures this row's position and reads the segment index from the view tag, so both indexes
	 * reach the handlers.
	 */
	private void createAudioSegmentsCell(View cell, ViewHolder holder, int position) {
		holder.contentType = cell.findViewById(R.id.thumbnail2);
		ContentTable.ContentItem item = mContentList.get(position);
		holder.title = cell.findViewById(R.id.title);
		// Clears any listener left on a recycled view; in this layout only the segment views react
		// to taps.
		holder.title.setOnClickListener(null);
		holder.pubDate = cell.findViewById(R.id.pubDate);
		holder.desc = cell.findViewById(R.id.txtDuration);

		SectionHandler.NewsSection section = SectionHandler.getSection(item.getSectionID());
		if(item.getTitle() != null) {
			String title = item.getTitle();
			// The paid icon span replaces the first of two leading spaces and the second space
			// separates it from the title; ImageSpan.ALIGN_CENTER exists only from API 29 (Q), so
			// older versions use the default alignment.
			if (super.canShowLockIcon(section) && item.isPaid()) {
				ImageSpan imageSpan;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					imageSpan = new ImageSpan(mContext, R.drawable.paid_content, ImageSpan.ALIGN_CENTER);
				}else {
					imageSpan = new ImageSpan(mContext, R.drawable.paid_content);
				}
				SpannableString content = new SpannableString("  " + title);
				content.setSpan(imageSpan, 0, 1, 0);
				holder.title.setText(content);
			} else {
				holder.title.setText(title);
			}
		}

		holder.linearLayout = cell.findViewById(R.id.audio_segments_layout);
		holder.linearLayout.setOrientation(LinearLayout.VERTICAL);
		// Recycled rows still hold the segment views of an earlier binding; without this removal
		// segments would pile up on each rebind.
		if(holder.linearLayout.getChildCount() > 0) {
			holder.linearLayout.removeAllViews();
		}
		// getMediaCount sets how many segment views are built; each pass re-parses the media list
		// and reads entry i, and an exception skips the rest of that segment's setup while the
		// loop continues.
		int itemsCount = item.getMediaCount();
		for (int i = 0; i < itemsCount; i++) {
			holder.view = LayoutInflater.from(mContext).inflate(R.layout.audio_segment_item, holder.linearLayout, false);
			holder.segmentTitle = holder.view.findViewById(R.id.content_title);
			// The segment index travels in the tag; position is captured from this call for the
			// lambda.
			holder.segmentTitle.setTag(i);
			holder.segmentTitle.setOnClickListener(view -> {
				int index = (int) view.getTag();
				handleAudioItemClick(position, index);
			});

			try {
				JSONArray jsonArray = new JSONArray(item.getMediaList());
				if (jsonArray.length() > 0 && !jsonArray.isNull(0)) {
					JSONObject audioItem = jsonArray.getJSONObject(i);
					holder.segmentTitle.setText(audioItem.optString("caption"));
				}

				// Every segment except the last shows a divider, e.g. with 3 segments dividers
				// appear under 0 and 1 only.
				if(itemsCount == 0 || i != itemsCount-1) {
					holder.view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
				}else {
					holder.view.findViewById(R.id.divider).setVisibility(View.GONE);
				}

				holder.linearLayout.addView(holder.view, i);


				holder.playSegmentIcon = holder.view.findViewById(R.id.play_icon);
				holder.playSegmentIcon.setVisibility(View.VISIBLE);
				holder.playSegmentIcon.setTag(i);

				// Only the segment matching both selected indexes shows the play icon; every other
				// one shows the mic.
				if (this.selectedAudioIndex == position && this.selectedSegmentIndex == i) {
					holder.playSegmentIcon.setImageResource(android.R.drawable.ic_media_play);
				} else {
					holder.playSegmentIcon.setImageResource(R.drawable.mic);
				}
				holder.playSegmentIcon.setOnClickListener(view -> handleAudioItemClick(position, (Integer) view.getTag()));

				holder.downloadIcon = holder.view.findViewById(R.id.download_icon);
				holder.downloadIcon.setVisibility(View.VISIBLE);
				holder.downloadIcon.setTag(i);

				String uri = "";
				if (jsonArray.length() > 0 && !jsonArray.isNull(0)) {
					JSONObject json = jsonArray.getJSONObject(i);
					uri = json.optString("media");
				}
				// Icon follows the download state keyed by this segment's "media" URL: check when
				// downloaded, cancel while in progress, download otherwise.
				if (AudioDownloadsModel.getInstance().isDownloaded(uri)) {
					holder.downloadIcon.setImageResource(R.drawable.ic_action_check);
				} else if (AudioDownloadsModel.getInstance().isDownloadInProgress(uri)) {
					holder.downloadIcon.setImageResource(R.drawable.ic_action_cancel_download);
				} else {
					holder.downloadIcon.setImageResource(R.drawable.ic_action_download);
				}
				holder.downloadIcon.setOnClickListener(view -> {
					int index = (int) view.getTag();
					handleAudioDownloadClick(mContentList.get(position), view, index);
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * The cell, its thumbnail and its download icon all get the position tag and this adapter as
	 * listener, so onClick tells them apart by view id.
	 */
	private void createAudioCell(View cell, ViewHolder holder, int position) {
		cell.setOnClickListener(this);
		cell.setTag(position);

		holder.title = cell.findViewById(R.id.title);
		holder.pubDate = cell.findViewById(R.id.pubDate);
		holder.desc = cell.findViewById(R.id.txtDuration);
		holder.contentType = cell.findViewById(R.id.thumbnail2);
		holder.downloadIcon = cell.findViewById(R.id.downloadIcon);

		// Only a dark background image switches the title and download icon to white; otherwise
		// the layout's colours stay.
		if(mUseBGimage) {
			if(bgIsDark) {
				holder.title.setTextColor(Color.WHITE);
				holder.downloadIcon.setColorFilter(Color.WHITE);
			}
		}

		ContentTable.ContentItem item = mContentList.get(position);

		if (selectedAudioIndex == position) {
			holder.contentType.setImageResource(android.R.drawable.ic_media_play);
		} else if(mUseBGimage) {
			if(bgIsDark) {
				holder.contentType.setImageResource(R.drawable.audio_thumb_placeholder_mic_white);
			}else {
				holder.contentType.setImageResource(R.drawable.audio_thumb_placeholder_mic_black);
			}
		} else {
			holder.contentType.setImageResource(R.drawable.audio_thumb_placeholder_mic_black);
		}
		
		holder.contentType.setTag(position);
		holder.contentType.setOnClickListener(this);

		String audioUri = item.getUri();
		// Same three-state download icon as segments, keyed by the item's own URI.
		if (AudioDownloadsModel.getInstance().isDownloaded(audioUri)) {
			holder.downloadIcon.setImageResource(R.drawable.ic_action_check);
		} else if (AudioDownloadsModel.getInstance().isDownloadInProgress(audioUri)) {
			holder.downloadIcon.setImageResource(R.drawable.ic_action_cancel_download);
		} else
			holder.downloadIcon.setImageResource(R.drawable.ic_action_download);
		holder.downloadIcon.setTag(position);
		holder.downloadIcon.setOnClickListener(this);

		SectionHandler.NewsSection section = SectionHandler.getSection(item.getSectionID());
		if (item.getTitle() != null) {
			String title = item.getTitle();
			if (super.canShowLockIcon(section) && item.isPaid()) {
				ImageSpan imageSpan;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					imageSpan = new ImageSpan(mContext, R.drawable.paid_content, ImageSpan.ALIGN_CENTER);
				}else {
					imageSpan = new ImageSpan(mContext, R.drawable.paid_content);
				}
				SpannableString content = new SpannableString("  " + title);
				content.setSpan(imageSpan, 0, 1, 0);
				holder.title.setText(content);
			} else {
				holder.title.setText(title);
			}
		}

		// The shown duration comes from the first media entry only.
		setDuration(item.getMediaList(), holder.desc);

		// The modified publication date takes precedence; conversion to local time happens only
		// when the section has no mUrl and the adapter reports a nonempty time zone.
		Timestamp pubDate = item.getModifiedPubDate();
		if (pubDate == null) pubDate = item.getPubDate();
		if (pubDate != null) {
			String timeZone = super.getTimeZone();
			Timestamp localPubDate = section.mUrl == null && timeZone != null && timeZone.length() > 0
					? ArticleTimeStamp.convertToLocalTime(pubDate, timeZone) : pubDate;
			String convertedTime = ArticleTimeStamp.getTimeStamp(mContext, localPubDate, false);
			holder.pubDate.setText(convertedTime);
		}
	}

	/**
	 * Does nothing when the requested pair is already selected, so tapping the playing entry does
	 * not restart it. In segment mode title, URL, caption and duration come from the chosen media
	 * entry; otherwise from the item's title and URI, leaving caption and duration null.
	 */
	private void playSegmentAudio(int audioIndex, int audioSegmentIndex) {
		if (this.selectedAudioIndex != audioIndex || this.selectedSegmentIndex != audioSegmentIndex) {
			String audioTitle = null;
			String audioUrl = null, audio_caption = null;
			String audio_duration = null;
			ContentTable.ContentItem item = mContentList.get(audioIndex);
			boolean isPodcastShowType = MFApp.getContext().getResources().getBoolean(R.bool.useSegmentsUIForPodCasts);
			if (isPodcastShowType) {
				try {
					JSONArray jsonArray = new JSONArray(item.getMediaList());
					if (jsonArray.length() > 0 && !jsonArray.isNull(0)) {
						JSONObject audioItem = jsonArray.getJSONObject(audioSegmentIndex);
						if (audioItem != null) {
							audio_caption = audioItem.optString("caption");
							if (TextUtils.isEmpty(audio_caption))
								audio_caption = "";
							audioTitle = item.getTitle();
							audioUrl = audioItem.optString("media");
							audio_duration = audioItem.optString("duration");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				audioTitle = item.getTitle();
				audioUrl = item.getUri();
			}

			boolean isLocalFile = false;

			// A downloaded URL is swapped for its file path under the internal files directory,
			// which lets playback start without a connection.
			if (AudioDownloadsModel.getInstance().isDownloaded(audioUrl)) {
				AudioDownloadItem downloadItem = AudioDownloadsModel.getInstance().getDownloadedAudioInfo(audioUrl);
				audioUrl = new File(mContext.getFilesDir(), downloadItem.getFileName()).getPath();
				isLocalFile = true;
			}

			// The selection moves only when playback can start; offline with no local copy a
			// snackbar is shown and the old selection kept, though the list is redrawn either way.
			if (audioPlayerFragment.isConnected() || isLocalFile) {
				this.selectedAudioIndex = audioIndex;
				this.selectedSegmentIndex = audioSegmentIndex;
				audioPlayerFragment.setData(audioUrl, audioTitle, audio_caption, audio_duration);
				// Analytics receive the URL given to the player, which is the local path for a
				// downloaded file.
				AnalyticsManager.setUserSubscriberStatus(Subscription.getStatusForAnalytics(item));
				AnalyticsManager.logPageView(getContext(), audioTitle, audioUrl, newsSection.mLabel, item.getAuthor());
			} else {
				audioPlayerFragment.showErrSnackBarDeviceOffiline();
			}

			notifyDataSetChanged();
		}
	}

	private void cancelDownload(String uri) {
		// The record is removed from the model first; only if one existed is its DownloadManager
		// job removed by the stored id.
		AudioDownloadItem downloadItem = AudioDownloadsModel.getInstance().removeFromDownloadList(uri);
		if(downloadItem != null) {
			DownloadManager downloadManager = (DownloadManager) MFApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
			downloadManager.remove(downloadItem.getDownloadId());
		}
	}

	/**
	 * Re-runs the subscription and paymeter checks for the stored indexes.
	 */
	public void handleSelectedAudioItemClick() {
		handleAudioItemClick(selectedAudioIndex, selectedSegmentIndex);
	}
	
	/**
	 * Status 2 from Subscription.getStatus plays at once. Otherwise, with the paymeter usable and
	 * free content left, either the meter dialog is shown and playback waits for its dismissal, or
	 * one free use is counted and playback starts. Returns true in those cases, false when the
	 * meter is shown with no free content left or when login is opened.
	 */
	private boolean handleAudioItemClick(int position, int segmentIndex) {
		if (Subscription.getStatus(getContext(), mContentList.get(position)) == 2) {
			playSegmentAudio(position, segmentIndex);
			return true;
		}

		if(PaymeterModel.getInstance().canUsePaymeter()) {
			if(PaymeterModel.getInstance().canUseFreeContent()) {
				if (PaymeterModel.getInstance().shallShowPaymeter()) {
					PayMeterDialogFragment payMeterDialogFragment = new PayMeterDialogFragment();
					payMeterDialogFragment.setEventListener(new PayMeterDialogFragment.OnPaymeterDialogEventListener() {
						@Override
						public void onLoginButtonClicked() {
							showLoginPage(false);
						}
						@Override
						public void onPaymeterDismissed() {
							// Playback for a metered item starts only from this dismissal
							// callback.
							AudioSectionAdapter.this.playSegmentAudio(position, segmentIndex);
						}
					});
					payMeterDialogFragment.showNow(audioPlayerFragment.getActivity().getSupportFragmentManager(),
							PayMeterDialogFragment.TAG);
					return true;
				} else {
					// The count rises before playback is tried, so a use is counted even when
					// playSegmentAudio then finds the device offline or the entry already
					// selected.
					PaymeterModel.getInstance().incrementFreeContentUsedCount();
					playSegmentAudio(position, segmentIndex);
					return true;
				}
			}else if(PaymeterModel.getInstance().shallShowPaymeter()){
				// With no free content left the dialog offers login only; dismissing it plays
				// nothing.
				PayMeterDialogFragment payMeterDialogFragment = new PayMeterDialogFragment();
				payMeterDialogFragment.setEventListener(new PayMeterDialogFragment.OnPaymeterDialogEventListener() {
					@Override
					public void onLoginButtonClicked() {
						showLoginPage(false);
					}
					@Override
					public void onPaymeterDismissed() {
					}
				});
				payMeterDialogFragment.showNow(audioPlayerFragment.getActivity().getSupportFragmentManager(), PayMeterDialogFragment.TAG);
			}
		} else showLoginPage(false);

		return false;
	}

	/**
	 * Without write-storage permission this asks the hosting SectionFrontActivity for write and
	 * read permission with request code 110 and returns false, so the user taps again after
	 * granting. With permission it needs more than 200 MB free; the enqueue runs on a new thread
	 * while the toast appears at once, so true means the download was started, not that enqueue
	 * succeeded.
	 */
	private boolean downloadAudioSegment(AudioDownloadItem audioDownloadItem) {
		if (ContextCompat.checkSelfPermission(mContext,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions((SectionFrontActivity) mContext, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE , Manifest.permission.READ_EXTERNAL_STORAGE }, 110);
			return false;
		}else {
			if (getAvailableInternalMemorySize() > 200) {
				new Thread("downloadAudioSegment"){
					public void run() {
						try {
							DownloadManager.Request request = new DownloadManager.Request(Uri.parse(audioDownloadItem.getAudioUrl()));
							request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
							request.setDescription(mContext.getString(R.string.launcher_app_label));
							request.setTitle(audioDownloadItem.getTitle() + " - " + audioDownloadItem.getCaption());
							// A random UUID is the stored file name; it is set on the item before
							// the item enters the model, so later lookups map the remote URL to
							// this name.
							String generatedFileName = String.valueOf(UUID.randomUUID());
							audioDownloadItem.setFileName(generatedFileName);
							request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, generatedFileName);
							request.setVisibleInDownloadsUi(true);
							DownloadManager downloadManager = (DownloadManager) MFApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
							long downloadId = downloadManager.enqueue(request);
							audioDownloadItem.setDownloadId(downloadId);
							// The item joins the model only after enqueue returns an id, so a
							// failed enqueue leaves no in-progress record.
							AudioDownloadsModel.getInstance().addToDownloadList(audioDownloadItem);
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
				Toast.makeText(mContext, R.string.download_started_text, Toast.LENGTH_LONG).show();
			} else {
				// On low space a dialog is shown and false returned, so the caller leaves the
				// download icon unchanged.
				Utils.showDialog((Activity) mContext,
						mContext.getString(R.string.low_memory_title),
						mContext.getString(R.string.low_memory_text),
						null,
						mContext.getString(android.R.string.ok),
						null,
						null
				);
				return false;
			}
			return true;
		}
	}

	/**
	 * Free space on the data partition in whole megabytes: available blocks times block size,
	 * integer-divided by 1048576, e.g. 52,000 blocks of 4096 bytes is 212,992,000 bytes, giving
	 * 203.
	 */
	private long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong();
		long availableBlocks = stat.getAvailableBlocksLong();
		long size = availableBlocks * blockSize;
		Utils.log("Available Memory="+size);
		return size / (1024 * 1024);
	}

	/**
	 * The view is hidden when the first entry has no "duration". An eight-character value starting
	 * "00:" loses its hours, so "00:04:35" becomes "04:35". Only a plain number can be rejected:
	 * "0" or a negative hides the view, while "04:35" fails parseInt and is still shown as text.
	 */
	private void setDuration(String mediaList, TextView tvDuration) {
		String duration = "";
		if(mediaList != null) {
			try {
				JSONArray jsonMedia = new JSONArray(mediaList);
				JSONObject jsonObject = jsonMedia.optJSONObject(0);
				if (jsonObject != null) {
					duration = jsonObject.optString("duration");
				}
			}catch(JSONException e) {
				e.printStackTrace();
			}
		}
		if(TextUtils.isEmpty(duration)) {
			tvDuration.setVisibility(View.GONE);
		}else {
			if(duration.length() == 8 && duration.startsWith("00:")) {
				duration = duration.substring(3); //Remove Hours section
			}
			boolean isValidDuration = true;
			try {
				int durationInSeconds = Integer.parseInt(duration);
				if(durationInSeconds <= 0) {
					// A zero duration is hidden
					tvDuration.setVisibility(View.GONE);
					isValidDuration = false;
				}
			}catch(NumberFormatException e) {
				e.printStackTrace();
			}

			if(isValidDuration) {
				tvDuration.setVisibility(View.VISIBLE);
				tvDuration.setText(duration);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ViewHolder holder = (ViewHolder) view.getTag();

		try {
			int columns = super.getListColumnCount();
			((LinearLayout) view).setWeightSum(columns);

			if(columns == 1) {
				view.findViewById(R.id.col2).setVisibility(View.GONE);
				view.findViewById(R.id.col3).setVisibility(View.GONE);
			}else if(columns == 2) {
				view.findViewById(R.id.col3).setVisibility(View.GONE);
			}

			for (int i=0; i<columns; i++) {
				View cell = null;
				if(i==0) cell = view.findViewById(R.id.col1);
				else if(i==1) cell = view.findViewById(R.id.col2);
				else if(i==2) cell = view.findViewById(R.id.col3);

				if(!createCell(position, i, cell, holder)) {
					if(columns == 1) {
						// A single-column row with no content becomes an empty View below; any
						// exception is logged and the row returned as built so far.
						view = null;
						break;
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}

		return view==null?new View(mContext):view;
	}

	@Override
	public void onPlaybackComplete(String audioPath) {
		int selectedAudioSegmentIndex = selectedSegmentIndex;
		if(selectedAudioSegmentIndex != -1) {
			++selectedAudioSegmentIndex;
			ContentTable.ContentItem item = mContentList.get(selectedAudioIndex);
			try {
				JSONArray jsonArray = new JSONArray(item.getMediaList());
				if(jsonArray.length() > 0 && !jsonArray.isNull(0) && jsonArray.length() > selectedAudioSegmentIndex) {
					JSONObject audioItem = jsonArray.getJSONObject(selectedAudioSegmentIndex);
					if(audioItem != null) {
						playSegmentAudio(selectedAudioIndex, selectedAudioSegmentIndex);
					}
				}
			}catch(JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean checkSubscription() {
		if(selectedAudioIndex == -1) {
			selectedAudioIndex = 0;
			if(mContentList.get(selectedAudioIndex).getMediaCount() > 0) {
				selectedSegmentIndex = 0;
			}
		}
		return handleAudioItemClick(selectedAudioIndex, selectedSegmentIndex);
	}

	@Override
	public void onClick(View view) {
		try {
			int position = (Integer) view.getTag();
			if (position < 0)
				return;

			if(view.getId() == R.id.downloadIcon) {
				handleAudioDownloadClick(mContentList.get(position), view, -1);
			}else {
				handleAudioItemClick(position, -1);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the download record from the chosen media entry, or from the item's own URI with its
	 * title as caption when the segment index is -1. If the segment's JSON cannot be read the URI
	 * stays empty and the invalid-format toast follows.
	 */
	private void handleAudioDownloadClick(ContentTable.ContentItem audio, View downloadImageButton, int segmentToBeDownloaded) {
		AudioDownloadItem audioDownloadItem = new AudioDownloadItem();
		audioDownloadItem.setSectionId(newsSection.mSectionId);
		audioDownloadItem.setTitle(audio.getTitle());
		String uri = "";
		if(segmentToBeDownloaded != -1) {
			try {
				JSONArray jsonArray = new JSONArray(audio.getMediaList());
				if (jsonArray.length() > 0 && !jsonArray.isNull(0)) {
					JSONObject audioItem = jsonArray.getJSONObject(segmentToBeDownloaded);
					uri = audioItem.optString("media");
					String caption = audioItem.optString("caption");
					audioDownloadItem.setAudioUrl(uri);
					audioDownloadItem.setCaption(caption);
				}
			}catch(JSONException e) {
				e.printStackTrace();
			}
		}else {
			String caption = audio.getTitle();
			uri = audio.getUri();
			audioDownloadItem.setAudioUrl(uri);
			audioDownloadItem.setCaption(caption);
		}

		// Only status 2 allows downloads: a finished file is left as is, an in-progress one is
		// cancelled and its icon reset, otherwise a connection and a nonempty URI are required;
		// the icon turns to cancel only when downloadAudioSegment returns true.
		if (Subscription.getStatus(getContext(), audio) == 2) {
			if (!AudioDownloadsModel.getInstance().isDownloaded(uri)) {
				if(AudioDownloadsModel.getInstance().isDownloadInProgress(uri)) {
					cancelDownload(uri);
					((ImageView) downloadImageButton).setImageResource(R.drawable.ic_action_download);
				} else {
					if(audioPlayerFragment.isConnected()) {
						if (!TextUtils.isEmpty(uri)) {
							if(downloadAudioSegment(audioDownloadItem)) {
								((ImageView) downloadImageButton).setImageResource(R.drawable.ic_action_cancel_download);
							}
						} else {
							Toast.makeText(mContext, R.string.invalid_file_format, Toast.LENGTH_SHORT).show();
						}
					}else {
						audioPlayerFragment.showErrSnackBarDeviceOffiline();
					}
				}
			}
		} else {
			showLoginPage(false);
		}
	}

	/**
	 * Cuts the title to 25 characters, joins current section, title and the URL's last path
	 * segment with "::", and caps the result at 125 characters; e.g. title "Morning" and a URL
	 * ending "/ep12.mp3" gives the section, then "::Morning::ep12.mp3".
	 */
	private String generateFileName(String title, String url) {
		String fileName = title;
		if(!TextUtils.isEmpty(title) && title.length() > 25) fileName = title.substring(0, 25);
		String filenameFromURL = Uri.parse(url).getLastPathSegment();
		filenameFromURL = SectionHandler.getCurrentSection() + "::" + fileName + "::" + filenameFromURL;
		if(filenameFromURL.length() > 125) filenameFromURL = filenameFromURL.substring(0, 125);
		return filenameFromURL;
	}

	/**
	 * With showCustomLogin false and in-app purchases enabled, SubscriptionActivity opens.
	 * Otherwise the AppConfig login type chooses: "piano" opens the authentication URL, "auth0"
	 * starts the Auth0 flow only when connected, and any other or empty type shows
	 * LoginDialogFragment. Every branch returns true.
	 */
	private boolean showLoginPage(boolean showCustomLogin) {
		boolean isIABSubscriptionEnabled = IABConfig.useIAP(audioPlayerFragment.getActivity());
		if(!showCustomLogin && isIABSubscriptionEnabled) {
			Intent intent = new Intent(audioPlayerFragment.getActivity(), SubscriptionActivity.class);
			intent.putExtra("CallerActivity", SectionFrontActivity.class);
			audioPlayerFragment.startActivity(intent);
		}else {
			if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
				// The shared static MFFragmentActivity.leaveCalled flag is set before each
				// hand-off to an external login flow.
				MFFragmentActivity.leaveCalled = true;
				Utils.openLoginPage(audioPlayerFragment.getActivity(), AppConfig.getAuthenticationUrl(), 0);
			} else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")){
				// Offline with Auth0 nothing is shown, and true is still returned.
				if(audioPlayerFragment.isConnected()) {
					MFFragmentActivity.leaveCalled = true;
					((MFApp) audioPlayerFragment.getActivity().getApplication()).doAuth0Login(audioPlayerFragment.getActivity(),
							new Auth0LoginListener() {
								// The Auth0 callbacks are empty, so this adapter neither refreshes
								// nor replays anything after login or logout.
								@Override
								public void onLoginSuccess() {
								}

								@Override
								public void onLoginFailure() {
								}

								@Override
								public void onLogoutSuccess() {
								}

								@Override
								public void onLogoutFailure() {
								}
							}, UserPrefs.isAuth0LoggedIn());
				}else {
					return true;
				}
			} else {
				LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
				loginDialogFragment.show(audioPlayerFragment.getActivity().getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
			}
		}
		return true;
	}
}
