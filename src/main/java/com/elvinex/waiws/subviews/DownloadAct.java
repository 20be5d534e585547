/*
 * Shows the lessons of one course as a list in which each row can fetch a video id and then start,
 * pause or resume a Polyv download, with progress kept in a local database. onCreate reads the
 * course id, name and image from the intent extras and loads the user's saved download records. It
 * then asks DataResource for the course's lessons, whose rows the adapter builds once and caches
 * by position in ViewList. Download callbacks post messages carrying the row position to handler,
 * which updates the cached row, the in-memory DownloadInfo and the database. The downloads list,
 * ViewList and flags are all indexed by that same row position.
 */
package com.elvinex.waiws.subviews;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easefun.polyvsdk.PolyvDownloadProgressListener;
import com.easefun.polyvsdk.PolyvDownloader;
import com.easefun.polyvsdk.PolyvDownloaderErrorReason;
import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.bean.DownloadInfo;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.service.DownloadDBservice;
import com.elvinex.waiws.views.Title;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DownloadAct extends BaseAct{
    private Title title;
	/**
	 * Records saved earlier for this user and course, loaded once in intView. getView matches rows
	 * against them by content id to restore status, vid and percent.
	 */
	private List<DownloadInfo> downloadedVedios; // 已经下载的视频
	private String courseid, coursename, courseimg; // 传过来的课程ID和名称

	private PullToRefreshListView lv_download;
	private DownloadAdadpter downloadAdapter;

	private static final int REFRESH_PROGRESS = 1;
	private static final int SUCCESS = 2;
	private static final int FAILURE = 3;

	/**
	 * One entry per lesson row, filled in SetListData. Its status, vid and percent are updated in
	 * place as downloads move, and the adapter reads it for count and items.
	 */
	private List<DownloadInfo> downloads;
	/**
	 * Row views keyed by list position. Each row is inflated once and never recycled, so handler
	 * can find a row's progress bar, status text and button from the position carried in a
	 * message.
	 */
	private HashMap<Integer,View > ViewList;

	/**
	 * Per-row running flags: true after a start, false after a pause, success or failure. One
	 * entry is appended each time a new row is inflated, so an index matches its position only
	 * when rows are first built in ascending order.
	 */
	private LinkedList<Boolean> flags = null;
	private DownloadDBservice dbService = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_download);

		// The starting intent must carry these three extras; courseid drives both the lesson query
		// and the database lookups.
		courseid = this.getIntent().getExtras().getString("courseid");
		coursename = this.getIntent().getExtras().getString("coursename");
		courseimg = this.getIntent().getExtras().getString("courseimg");
		ViewList =new HashMap<Integer,View >();
		flags = new LinkedList<Boolean>();
		dbService = new DownloadDBservice(this);
		intView();
	}

	private void intView() {
		title=(Title)findViewById(R.id.tv_name);
		title.setTitleClickListener(new Title.TitleListener() {
			@Override
			public void onRightTitleClick(View v) {

			}

			@Override
			public void onLeftTitleClick(View v) {
				DownloadAct.this.finish();
			}

			@Override
			public void onAllLiveClick(View v) {

			}

			@Override
			public void onMyLiveClick(View v) {

			}
		});

		downloads = new ArrayList<DownloadInfo>();

		lv_download = (PullToRefreshListView) findViewById(R.id.lv_download);
		lv_download.setMode(PullToRefreshBase.Mode.DISABLED);
		lv_download.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int mposition, long id) {
			}
		});

		downloadAdapter = new DownloadAdadpter();
		lv_download.setAdapter(downloadAdapter);

		// Saved records must be loaded before SetListData, because getView calls Contains on them
		// as soon as the lessons arrive.
		downloadedVedios = dbService.getDownloadFiles(UserHelper.getInstance()
				.getUserID(), courseid, false);

		SetListData();

	}

	/**
	 * Attaches a progress listener to the Polyv downloader of every row that already holds a vid,
	 * so downloads already in progress report to this screen's rows. Rows whose vid is still empty
	 * are skipped; they get a listener when the user first taps them.
	 */
	private void initDownloaders() {
		for (int i = 0; i < downloads.size(); i++) {
			final int p = i;
			final DownloadInfo info = downloads.get(i);
			if (!info.getVid().isEmpty()) {
				PolyvDownloader downloader = PolyvDownloaderManager
						.getPolyvDownloader(info.getVid(), 1);
				downloader
						.setPolyvDownloadProressListener(new mPolyvDownloadProgressListener(
								p, info));
			}
		}
	}

	private void SetListData() {
		// Only what == 100 is handled; any other reply leaves the list empty.
		DataResource.getInstance().CourseDetail(courseid, new Handler() {
			@Override public void handleMessage(Message msg) {
				switch (msg.what) {
					case 100:
						List<HashMap<String, String>> temp = (List<HashMap<String, String>>) msg.obj;
						for (int i = 0; i < temp.size(); i++) {
							// Each lesson map becomes a DownloadInfo for the current user and
							// course, built from its IsVip, CContentID, Title, ContentTime and
							// CoverFile values and stamped with the current time.
							DownloadInfo info = new DownloadInfo(UserHelper
									.getInstance().getUserID(), "",
									temp.get(i).get("IsVip"), courseid, temp
									.get(i).get("CContentID"), temp
									.get(i).get("Title"),  temp
									.get(i).get("ContentTime"), temp
									.get(i).get("CoverFile"), 0, "0",
									UtiltyHelper.NowTime());

							downloads.add(info);
						}
						downloadAdapter.notifyDataSetChanged();
						// initDownloaders is deferred by 500 ms after notifyDataSetChanged. Its
						// listeners feed handler, which looks rows up in ViewList, and getView
						// fills ViewList as rows are drawn.
						new Handler().postDelayed(new Runnable() {
							@Override public void run() {
								initDownloaders();
							}
						}, 500);
						break;

					default:
						break;
				}

			}
		}, this);

	}

	/**
	 * Linear search of the saved records by content id. Returns the first matching index, or -1
	 * when nothing matches, which is always the result for an empty list.
	 */
	private int Contains(String  cid) {
		int position = -1;
		for (int i = 0; i < downloadedVedios.size(); i++) {

			if (downloadedVedios.get(i).getContentid()
					.equals(cid)) {
				position = i;
				break;
			}
		}
		return position;
	}

	/**
	 * Turns Polyv callbacks for one row into messages for handler, putting the row position p in
	 * arg1 so handler can find that row's view and DownloadInfo.
	 */
	class mPolyvDownloadProgressListener implements
			PolyvDownloadProgressListener {

		int p;
		DownloadInfo info = new DownloadInfo();

		public mPolyvDownloadProgressListener(int p, DownloadInfo info) {
			this.p = p;
			this.info = info;
		}

		@Override
		public void onDownload(long downloaded, long total) {
			// Raw byte counts travel in the Bundle; the percentage is worked out in handler.
			Message msg = new Message();
			msg.what = REFRESH_PROGRESS;
			msg.arg1 = p;
			Bundle bundle = new Bundle();
			bundle.putLong("downloaded", downloaded);
			bundle.putLong("total", total);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}

		@Override
		public void onDownloadSuccess() {

			Message msg = new Message();
			msg.what = SUCCESS;
			msg.arg1 = p;
			handler.sendMessage(msg);

		}

		/**
		 * The SDK's failure goes on to the String overload, which posts FAILURE.
		 */
		@Override
		public void onDownloadFail(
				PolyvDownloaderErrorReason polyvDownloaderErrorReason) {
			onDownloadFail(String.valueOf(polyvDownloaderErrorReason));
		}

		/**
		 * The error text travels under "error"; handler reads it but shows only a fixed failure
		 * label.
		 */
		public void onDownloadFail(String error) {
			Message msg = new Message();
			msg.what = FAILURE;
			msg.arg1 = p;
			Bundle bundle = new Bundle();
			bundle.putString("error", error);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Every message needs a position whose row getView has already built, because the row
			// is fetched from ViewList before the message type is checked.
			final int position = msg.arg1;
			final ImageView btn = (ImageView) ViewList.get(position).findViewById(R.id.downloadbtn);
			TextView status = (TextView)ViewList.get(position).findViewById(R.id.tv_downloadstatus);
			ProgressBar progressBar = (ProgressBar)ViewList.get(position).findViewById(R.id.downloadProgressBar);
			switch (msg.what) {
			case REFRESH_PROGRESS:
				long downloaded = msg.getData().getLong("downloaded");
				long total = msg.getData().getLong("total");
				// Integer division of longs truncates before rounding, so 512 of 2048 bytes gives
				// 25, and 999 of 2000 gives 49 rather than 50.
				int percent = Math.round(100 * downloaded / total);

				progressBar.setVisibility(View.VISIBLE);
				status.setVisibility(View.VISIBLE);

				// A callback percent below the stored one keeps the stored value on screen and
				// leaves the database alone, so a resumed download never moves the bar backwards.
				// For example, with "40" stored, a callback of 30 still shows 40%, while 45 is
				// written to both the database and the row.
				if (downloads.get(position).getPercent() != ""
						&& percent < Integer.valueOf(downloads.get(position).getPercent())) {
					progressBar.setProgress(Integer.valueOf(downloads.get(
							position).getPercent()));
					status.setText(downloads.get(position)
							.getPercent() + "%");
				} else {

					progressBar.setProgress(percent);
					status.setText(String.valueOf(percent) + "%");
					dbService.updatePercent(downloads.get(position), percent);
					downloads.get(position).setPercent(String.valueOf(percent));
				}
				break;
			// Marks the row complete: status 3 in memory and in the database, percent 100, a
			// success icon on a button that stops taking clicks, and a cleared running flag.
			case SUCCESS:

				status.setText("下载完成");
				status.setVisibility(View.VISIBLE);
				btn.setEnabled(true);
				btn.setImageResource(R.mipmap.download_success);
				btn.setClickable(false);
				progressBar.setVisibility(View.GONE);
				flags.set(position, false);
				downloads.get(position).setStatus(3);
				dbService.updatePercent(downloads.get(position), 100);
				dbService.updateStatus(downloads.get(position), 3);
				break;
			// Clears the running flag and deletes the saved record, leaving the button clickable
			// with the failure icon so the row can be tapped again. The in-memory status and vid
			// are left as they were.
			case FAILURE:
				String error = msg.getData().getString("error");
				status.setText("下载失败:");
				status.setVisibility(View.VISIBLE);
				btn.setEnabled(true);
				btn.setImageResource(R.mipmap.download_fail);
				btn.setClickable(true);
				progressBar.setProgress(0);
				flags.set(position, false);
				dbService.deleteDownloadFile(downloads.get(position),
						true);
				break;
			}
		}
	};

	/**
	 * Builds each row once and returns the cached view afterwards. Row state set by handler and
	 * the click listeners is therefore never overwritten by recycling.
	 */
	private class DownloadAdadpter extends BaseAdapter {

		@Override
		public int getCount() {
			return downloads.size();
		}

		@Override
		public Object getItem(int position) {
			return downloads.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int mposition, View convertView,
							ViewGroup parent) {

			View view;
			// convertView is ignored; a row is built only when its position is not yet in
			// ViewList.
			if (!ViewList.containsKey(mposition)) {
				view = View.inflate(DownloadAct.this, R.layout.item_download,
						null);

				final ViewHolder holder = new ViewHolder();

				holder.itemName = (TextView) view.findViewById(R.id.fileIntro);
				holder.downloadbtn = (ImageView) view.findViewById(R.id.downloadbtn);

				holder.itemStatus = (TextView) view.findViewById(R.id.tv_downloadstatus);
				holder.itemTime = (TextView) view.findViewById(R.id.tv_vediotime);
				holder.progressBar = (ProgressBar) view
						.findViewById(R.id.downloadProgressBar);
				// Appends this row's running flag as false; the status-1 branch below may set it
				// to true by position right after.
				flags.addLast(new Boolean(false));
				view.setTag(holder);

				ViewList.put(mposition, view);
				holder.itemName.setText(downloads.get(mposition).getContentname());
				holder.itemTime.setText(downloads.get(mposition).getContenttime()+"分钟");

				// A saved record for this lesson restores its state. Status 3 shows the lesson
				// finished; 2 or 4 show it paused with the start icon and the downloader stopped;
				// 1 restarts the download. Any other status only copies the status across.
				int savedIndex = Contains(downloads
						.get(mposition).getContentid());

				if (savedIndex != -1) {

					downloads.get(mposition).setStatus(
							downloadedVedios.get(savedIndex).getStatus());

					if (downloadedVedios.get(savedIndex).getStatus() == 3) {// 已下载
						holder.downloadbtn.setImageResource(R.mipmap.download_success);
						holder.downloadbtn.setClickable(false);
						holder.itemStatus.setVisibility(View.VISIBLE);
						holder.itemStatus.setText("下载完成");
						holder.progressBar.setVisibility(View.GONE);
						holder.downloadbtn.setClickable(false);

					} else if (downloadedVedios.get(savedIndex).getStatus() == 2
							|| downloadedVedios.get(savedIndex).getStatus() == 4) {// 暂停
						holder.downloadbtn.setImageResource(R.mipmap.download_start);
						// The downloader is fetched by the saved vid, given this row's listener
						// and stopped, so a paused record stays paused when the screen reopens.
						PolyvDownloader downloader = PolyvDownloaderManager
								.getPolyvDownloader(downloadedVedios.get(savedIndex)
										.getVid(), 1);
						downloader
								.setPolyvDownloadProressListener(new mPolyvDownloadProgressListener(
										mposition, downloads.get(mposition)));
						downloader.stop();
						downloads.get(mposition).setVid(
								downloadedVedios.get(savedIndex).getVid());
						downloads.get(mposition).setStatus(
								downloadedVedios.get(savedIndex).getStatus());
						downloads.get(mposition).setPercent(
								downloadedVedios.get(savedIndex).getPercent());

						holder.itemStatus.setVisibility(View.VISIBLE);
						holder.itemStatus.setText(downloadedVedios.get(savedIndex)
								.getPercent()
								+ "%");
						holder.progressBar.setVisibility(View.VISIBLE);
						// parseInt requires the saved percent to be a numeric string.
						holder.progressBar.setProgress(Integer
								.parseInt(downloadedVedios.get(savedIndex)
										.getPercent()));

					} else if (downloadedVedios.get(savedIndex).getStatus() == 1) { // 开始
						holder.downloadbtn.setImageResource(R.mipmap.pstop);
						PolyvDownloader downloader = PolyvDownloaderManager
								.getPolyvDownloader(downloadedVedios
										.get(savedIndex).getVid(), 1);
						downloader
								.setPolyvDownloadProressListener(new mPolyvDownloadProgressListener(
										mposition, downloads.get(mposition)));
						// A record still marked as running restarts as soon as its row is built.
						// Its flag is set so the next tap pauses it.
						downloader.start();

						flags.set(mposition, true);
						downloads.get(mposition).setVid(
								downloadedVedios.get(savedIndex).getVid());
						downloads.get(mposition).setStatus(
								downloadedVedios.get(savedIndex).getStatus());
						downloads.get(mposition).setPercent(
								downloadedVedios.get(savedIndex).getPercent());
						holder.itemStatus.setVisibility(View.VISIBLE);
						holder.itemStatus.setText(downloadedVedios.get(savedIndex)
								.getPercent()
								+ "%");
						holder.progressBar.setVisibility(View.VISIBLE);
						holder.progressBar.setProgress(Integer
								.parseInt(downloadedVedios.get(savedIndex)
										.getPercent()));

					}
				}else{
					holder.downloadbtn.setImageResource(R.mipmap.download_start);
				}

				holder.downloadbtn.setClickable(true);
				final ViewHolder curholder = holder;

				holder.downloadbtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// isStop is true while this row is downloading, meaning this tap will
						// pause it.
						boolean isStop = flags.get(mposition) ? true : false;

						// Pausing a running download that already has a vid skips the network
						// check. Any other tap is refused on a mobile connection unless the
						// isAllow4gdownloadOpened setting is on; Wi-Fi or no active network lets
						// it through.
						if (downloads.get(mposition).getVid() != ""&& isStop) {
						} else {
							ConnectivityManager connectMgr = (ConnectivityManager) DownloadAct.this
									.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo info = connectMgr.getActiveNetworkInfo();
							if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
									&& !UtiltyHelper.GetUserSetting("isAllow4gdownloadOpened",DownloadAct.this)) { // 非wi-fi
								UtiltyHelper.AlertMsg(DownloadAct.this,"已关闭非wifi网络下载。请在设置中打开。");
								return;
							}
						}

						// Items with a VIP level are rejected when the user lacks that level; an
						// empty level counts as free (0). CheckUserPermission is left to report
						// the reason itself.
						if (!"".equals(downloads.get(mposition).getViplevel())
								&& !UserHelper.getInstance().CheckUserPermission(
								Integer.parseInt(downloads.get(mposition)
										.getViplevel()), "",DownloadAct.this)) {// 非免费且VIP等级不够
							return;
						}

						// Finished rows (status 3) ignore the tap. Other rows disable the button
						// until the request or start/stop below completes, and show the current
						// percent meanwhile.
						if (downloads.get(mposition).getStatus() != 3) { // 只要不是已下载

							curholder.downloadbtn.setClickable(false);// 禁用按钮，避免重复点击
							curholder.progressBar.setVisibility(View.VISIBLE);
							curholder.progressBar.setProgress(Integer
									.parseInt(downloads.get(mposition).getPercent()));
							curholder.itemStatus.setVisibility(View.VISIBLE);
							curholder.itemStatus.setText(downloads.get(mposition)
									.getPercent()
									+ "%");

							// With no vid yet, the vid is first requested using the row's content
							// id and VIP level, taken as 0 when empty. Only a reply of 100 stores
							// the record, starts the downloader and updates the course count; a
							// reply of 200 shows the failure state and re-enables the button.
							if (downloads.get(mposition).getVid() == "") { // 如果VID为空
								DataResource.getInstance()
										.PlayCourseVideo(
												downloads.get(mposition)
														.getContentid(),
												"".equals(downloads.get(mposition).getViplevel()) ? 0
														: Integer.parseInt(downloads.get(
														mposition).getViplevel()),
												new Handler() {
													@Override
													public void handleMessage(
															Message msg) {
														switch (msg.what) {
														case 100:
															String vid = (String) msg.obj;
															downloads.get(mposition)
																	.setVid(vid);

															downloads.get(mposition)
																	.setStatus(1);
															// The record is saved with status 1 before the
															// downloader starts, so reopening the screen
															// restarts it through the status-1 branch of
															// getView.
															dbService.addDownloadFile(downloads
																	.get(mposition),0);

															PolyvDownloader downloader = PolyvDownloaderManager
																	.getPolyvDownloader(
																			vid, 1);
															downloader
																	.setPolyvDownloadProressListener(new mPolyvDownloadProgressListener(
																			mposition,
																			downloads.get(mposition)));
															if (downloader != null) {
																downloader.start();
																curholder.downloadbtn
																		.setImageResource(R.mipmap.pstop);
																flags.set(mposition,
																		true);
																// The course name and image from the intent extras
																// are used only here, when a first download for a
																// lesson begins.
																dbService.updateCourseCount(UserHelper.getInstance().getUserID(), courseid,coursename, courseimg, "1");
															}

															curholder.downloadbtn
																	.setClickable(true);

															break;
														case 200:
															curholder.progressBar
																	.setVisibility(View.INVISIBLE);
															curholder.itemStatus
																	.setVisibility(View.VISIBLE);
															curholder.itemStatus
																	.setText("下载失败");
															curholder.downloadbtn
																	.setClickable(true);
															curholder.downloadbtn
																	.setImageResource(R.mipmap.download_fail);
															break;

														default:
															break;
														}

													}
												}, DownloadAct.this);
							} else {

								// Resume path: status 1 is written to the database and the
								// downloader is restarted with a fresh listener for this row.
								if (!isStop) {
									PolyvDownloader downloader = PolyvDownloaderManager
											.getPolyvDownloader(downloads.get(
													mposition).getVid(), 1);
									curholder.downloadbtn
											.setImageResource(R.mipmap.pstop);
									dbService.updateStatus(downloads.get(mposition), 1);
									downloader
											.setPolyvDownloadProressListener(new mPolyvDownloadProgressListener(
													mposition, downloads
															.get(mposition)));
									if (downloader != null) {
										downloader.start();
									}
									// isStop is false on this branch, so the flag always becomes
									// true and the next tap pauses.
									flags.set(mposition, isStop ? false : true);

									curholder.downloadbtn.setClickable(true);

								} else {

									// Pause path: status 2 is written before stopping, and the bar
									// and text go back to the last stored percent.
									PolyvDownloader downloader = PolyvDownloaderManager
											.getPolyvDownloader(downloads.get(
													mposition).getVid(), 1);
									curholder.downloadbtn
											.setImageResource(R.mipmap.download_start);
									dbService.updateStatus(downloads.get(mposition), 2);

									downloader
											.setPolyvDownloadProressListener(new mPolyvDownloadProgressListener(
													mposition, downloads
															.get(mposition)));
									if (downloader != null) {
										downloader.stop();

										curholder.progressBar.setProgress(Integer
												.parseInt(downloads.get(mposition)
														.getPercent()));
										curholder.itemStatus
												.setText(downloads.get(mposition)
														.getPercent()
														+ "%");
									}

									// isStop is true on this branch, so the flag always becomes
									// false and the next tap resumes.
									flags.set(mposition, isStop ? false : true);

									curholder.downloadbtn.setClickable(true);
								}
							}

						}
					}
				});
			} else {
				// Later calls return the cached row unchanged. Its content is kept current by
				// handler and the click listener instead.
				view = ViewList.get(mposition);
			}

			return view;
		}

	}

	/**
	 * 相当于一个Itemview复用里的ViewHolder
	 *
	 */
	class ViewHolder {
		/**
		 * The holder is stored in the row tag. Click listeners reach these widgets through
		 * curholder, while handler finds the same widgets by id on the cached row.
		 */
		public TextView itemName;
		public ImageView downloadbtn;
		public TextView itemStatus;
		public ProgressBar progressBar;
		public TextView itemTime;
	}
}
