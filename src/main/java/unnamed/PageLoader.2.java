/*
 * A thread that runs one page request: it strips command prefixes from the URL, connects with
 * retries that switch the connection mode, and routes the response by HTTP status and content type
 * to markup parsing, a download handoff or a reset. executeRequest drives a load. It calls
 * connect, reads the headers into contentType, charset and timestamp, and wraps the body in
 * ioFuncStream and inStream. loadExe and parseTextMessage handle a separate service request whose
 * WBXML reply is turned into a text page in context. Static fields keep counters and timestamps
 * shared by every loader, such as failCount and the update-check state that afterLoad reads and
 * writes.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.io.HttpConnection;

public final class PageLoader extends Thread
{
	/** HTTP 连接 */
	private HttpConnection connection = null;

	/** 输出流 */
	private OutputStream outStream = null;

	/** 输入流 */
	public DataInputStream inStream = null;

	/** 输入流 */
	private ResponseStream ioFuncStream = null;

	/** 页面数据 */
	public DownloadTask context = null;

	/** 备份页面数据 */
	public DownloadTask backupLink = null;

	/**
	 * Selects the progress step in updateProgress: 1 climbs by 2 up to 60, 2 by 3 up to 99, 3 by 2
	 * up to 99.
	 */
	public byte firstLoad = (byte) -1;

	public PageLoader nextJob = null;

	/** 内容长度 */
	public long timestamp = 0L;

	/** HTTP 响应码 */
	private int responseCode = HttpConnection.HTTP_OK;

	/** 内容类型 */
	private String contentType = null;

	/** 字符集 */
	public String charset = null;

	public byte[] responseBytes = null;

	private int counter = 0;

	private boolean isCancelled = false;

	/**
	 * Chooses the computeBackoff argument for markup (4 instead of 1 for WML, 3 or 5 instead of 2
	 * or 0 for XHTML/HTML), and is cleared after each such parse.
	 */
	private boolean headless = false;

	private boolean isConcurrent = false;

	private boolean isCached = false;

	private Vector queue = null;

	/**
	 * Receives UI events, page display and dialog queries; notifyUi sends nothing while it is null
	 * or the loader is stopped.
	 */
	private Browser config = null;

	private PageSession listener = null;

	/** 请求地址 */
	public String url = null;

	public byte loadType = (byte) 0;

	private int flags = 0;

	public String errorUrl = null;

	private String lastUrl = null;

	private String referrer = null;

	/** 请求模式 */
	private byte mode = (byte) 0;

	/**
	 * afterLoad records history for -1, 5 and 6 when not in background; for 0 only when backupLink
	 * carries flag 13 or 14.
	 */
	public byte priority = (byte) -100;

	public byte navigateType = (byte) -1;

	public String statusText = null;

	public String[] cookies = null;

	public String[] formValues = null;

	private String[] headers = null;

	/**
	 * Toggled between 0 and 1 after each failed connect unless the connection is fixed, and saved
	 * through saveConnMode on success.
	 */
	public byte connMode = (byte) 0;

	/**
	 * Copied into StatusBar.networkMode by setLoadState.
	 */
	private byte vdwMode = (byte) 1;

	/**
	 * Only when this is 0 does afterLoad run handleTarget and record history.
	 */
	public byte subRequest = (byte) 0;

	public int dataLength = 0;

	/**
	 * When set, executeRequest reads the URL as "seconds;url" and waits before loading, 5000 ms by
	 * default.
	 */
	public boolean forceReload = false;

	public boolean forceReloadAlt = false;

	/**
	 * Set to 1 when connecting fails or the HTTP status is not accepted; afterLoad skips history
	 * and target handling when it is non-zero.
	 */
	private int errorFlag = 0;

	/**
	 * Holds the HTTP status of a rejected response, or gains flag 2 through mergeFlag when
	 * connecting fails.
	 */
	private int errorCode = 0;

	/**
	 * Non-null means a timer is pending; cancelTimer clears it and bumps context.version.
	 */
	private Timer delayTimer = null;

	/**
	 * Keeps a -2 or -4 connect result so the next executeRequest run can move it into retryMode.
	 */
	private byte failureMode = (byte) 1;

	private byte retryMode = (byte) 1;

	/**
	 * While non-null, updateProgress leaves the progress bar alone.
	 */
	private String[] pendingUrls = null;

	public static byte[][] sharedBuffers;

	/**
	 * Replaced by a new one-element array each time openContentStream is called.
	 */
	public int[] lengthHolder = new int[1];

	public int loadStep = 0;

	/**
	 * Shared across loaders: counts failed loads under flag 25, capped at 2 and reset to 0 on
	 * success.
	 */
	private static byte failCount;

	private String urlPrefix;

	private Object[] extraArgs = null;

	/**
	 * Once true, Device.shouldPrompt is no longer consulted.
	 */
	private static boolean promptShown;

	private static String savedAddress;

	/**
	 * At 60 or more, afterLoad reports this level instead of starting an update check.
	 */
	public static byte updateLevel;

	/**
	 * At 20 or more, an update check may run before the 86400000 ms interval since lastCheckTime
	 * has passed.
	 */
	private static byte checkCount;

	private static long lastCheckTime;

	/**
	 * An update check also needs more than 300000 ms since this time.
	 */
	private static long lastAttemptTime;

	public static int sessionCount;

	/**
	 * 0 lets afterLoad try an update check; it is set to 1 while trying and back to 0 when no task
	 * was started.
	 */
	private static byte checkState;

	/**
	 * While 0 and StatusBar.inputDirection is 0, executeRequest allows three connect attempts
	 * instead of two.
	 */
	private static long firstRequestTime;

	private static byte pendingFlag;

	private void notifyUi(int event) {
		// Events are dropped, not queued, when the loader is stopped or has no config.
		if (this.isRunning() && this.config != null) {
			this.config.notifyEvent(event);
		}
	}

	/**
	 * 去掉地址前缀后重新加载
	 */
	private final void consumePrefix(String prefix, int next) {
		// For prefix "abc:" and url "abc:x" the URL becomes "x"; mode 5 keeps afterLoad from
		// running its update and sync checks.
		this.url = this.url.substring(prefix.length(), this.url.length());
		this.mode = (byte) 5;
		this.startLoad(next);
	}

	/**
	 * 处理 t:slp: 命令：等待指定秒数后继续加载 '|' 后面的地址
	 */
	private final void handleSleep() {
		String rest;
		int index = (rest = this.url.substring("t:slp:".length(), this.url.length())).indexOf('|');
		int seconds;
		// A negative count is clamped so sleep never gets a negative time.
		if ((seconds = StringUtils.parseInt(rest.substring(0, index))) < 0) {
			seconds = 0;
		}
		try {
			sleep(seconds * 1000);
			// Loading goes on after the pause only on a first load, or when backupLink is still
			// the session's current task, the loader runs and the network is not busy; otherwise
			// the loader closes.
			if (this.isFirstLoad() || this.backupLink == this.listener.getCurrentTask() && this.isRunning()
					&& !NetworkState.getInstance().isBusy()) {
				this.startLoad(5);
				// rest still starts with "3|", which parseUrl strips because the '|' lies within
				// the first four characters.
				this.parseUrl(rest);
				return;
			}
			this.close(false);
			return;
		} catch (Exception e) {
			this.close(false);
			return;
		}
	}

	/**
	 * 解析url参数
	 *
	 * @param originUrl -
	 *            原始地址
	 */
	private final void parseUrl(String originUrl) {
		String aps = originUrl;
		int index;

		// 刷新地址去掉刷新周期标识
		if ((index = originUrl.indexOf('|')) != -1 && index < 4) {
			aps = aps.substring(index + 1, aps.length());
		}

		// 解析字段
		if (aps.startsWith("ext:a:")) {
			this.mode = (byte) 1;
			aps = aps.substring("ext:a:".length(), aps.length());
		} else if (aps.startsWith("ext:e:")) {
			this.mode = (byte) 0;
			aps = aps.substring("ext:e:".length(), aps.length());
		} else if (aps.startsWith("ext:asb:")) {
			this.mode = (byte) 1;
			aps = new StringBuffer().append("t:asb:").append(aps.substring("ext:asb:".length(), aps.length())).toString();
		}

		this.url = aps;
	}

	/** 更新滚动条 */
	public final void updateProgress() {
		if (this.pendingUrls != null) {
			return;
		}
		if (this.isRunning() && this.listener != null) {
			int prog = this.listener.progress;

			// Example: with firstLoad 1 and progress 59 the next call gives 60, and later calls
			// stay at 60.
			switch (this.firstLoad) {
			case 1:
				prog = Math.min(prog + 2, 60);
				break;
			case 2:
				if (prog == 100) {
					return;
				}
				prog = Math.min(prog + 3, 99);
				break;
			case 3:
				prog = Math.min(prog + 2, 99);
				break;
			default:
				break;
			}

			String text = null;
			int c;
			// A non-zero error count is shown in place of the listener's status text.
			if ((c = this.getErrorCount()) != 0) {
				text = StringUtils.toText((long) c);
			}

			if (StringUtils.isEmpty(text)) {
				text = this.listener.statusText;
			}

			this.appendParam(prog, text);
		}
	}

	/** 判断定时是否设置 */
	public final boolean isTimerRunning() {
		if (this.delayTimer != null) {
			return true;
		}
		return false;
	}

	/** 取消定时器 */
	private final void cancelTimer() {
		if (this.delayTimer != null) {
			this.delayTimer.cancel();
			this.delayTimer = null;
			// Bumping the version tells holders of the task that it changed.
			this.context.version++;
		}
	}

	/**
	 * 设置加载状态
	 *
	 * @param state
	 *            页面加载状态
	 */
	private final void setLoadState(int state) {
		// StatusBar is repainted only when the state or the network mode actually changes.
		if (StatusBar.loadState != state || StatusBar.networkMode != this.vdwMode) {
			StatusBar.loadState = (byte) state;
			StatusBar.networkMode = this.vdwMode;
			StatusBar.refresh();
		}
	}

	/**
	 * 页面加载完成后的处理：记录历史并按需启动后台任务
	 */
	private void afterLoad(boolean isNormalValue) {
		if (!isNormalValue) {
			return;
		}
		// A top-level mode 1 load without errors is passed to handleTarget with urlPrefix.
		if (this.errorFlag == 0 && this.mode == 1 && this.subRequest == 0) {
			this.handleTarget(this.urlPrefix, 0);
		}
		if (this.errorFlag == 0 && this.subRequest == 0) {
			switch (this.priority) {
			case -1:
			case 5:
			case 6:
				if (!Browser.isBackground()) {
					History.getInstance().record(this.context.getKey(), this.url, this.mode);
				}
				break;
			case 0:
				if (!Browser.isBackground() && this.backupLink != null
						&& (this.backupLink.hasFlag(14) || this.backupLink.hasFlag(13))) {
					History.getInstance().record(this.context.getKey(), this.url, this.mode);
				}
				break;
			default:
				break;
			}
		}
		// When the session already holds this context, the update and sync checks below are
		// skipped.
		if (this.context != null && this.listener != null && this.listener.contains(this.context)) {
			return;
		}
		// Flags 6, 16, 17, 23 and 24 and mode 5 all skip the background checks.
		if (!this.checkFlag(6) && !this.checkFlag(16) && !this.checkFlag(17) && !this.checkFlag(23)
				&& !this.checkFlag(24) && this.mode != 5) {
			boolean prompted;
			if (!promptShown && Device.shouldPrompt()) {
				promptShown = true;
				prompted = true;
			} else {
				prompted = false;
			}
			if (!prompted && !WebClient.instance.getSettings().isSilent() && !this.config.isDialogOpen(1)) {
				boolean started;
				// Example: with updateLevel below 60, the last attempt 10 minutes ago and
				// checkCount 20, SyncTask(0) starts and checkState stays 1.
				if (!isCheckDone() && checkState == 0) {
					checkState = 1;
					if (updateLevel >= 60) {
						this.reportLevel(updateLevel, true);
						checkState = 0;
						started = false;
					} else if (System.currentTimeMillis() - lastAttemptTime > 300000L
							&& (checkCount >= 20 || System.currentTimeMillis() - lastCheckTime > 86400000L)) {
						new SyncTask(0, null).start();
						started = true;
					} else {
						checkState = 0;
						started = false;
					}
				} else {
					started = false;
				}
				// With no update check started, a history sync runs when interval or lastSync is 0
				// or the interval has passed; lastSync is moved forward even when no task starts.
				if (!started) {
					History history = History.getInstance();
					long interval = history.interval;
					long lastSync = history.lastSync;
					long now = System.currentTimeMillis();
					if (interval == 0L || lastSync == 0L || now - lastSync > interval) {
						history.lastSync = now;
						byte failures = history.failures;
						Vector pending = history.pending;
						// The sync task starts only with fewer than 10 recorded failures and a
						// non-empty pending list.
						if (failures < 10 && !pending.isEmpty()) {
							new SyncTask(1, null).start();
						}
					}
				}
			}
		}
	}

	private void showPage() {
		// The page is displayed when the context has content and saved state, when a backup exists
		// and StatusBar allows auto-show for this mode, or when auto-show is off in mode 0.
		if (!this.context.isEmptyPage() && this.context.savedState != null && this.context.content != null
				|| this.backupLink != null && this.mode == 0 && StatusBar.autoShowPage()
				|| this.backupLink != null && this.mode == 1 && StatusBar.autoShowExternal()
				|| !StatusBar.autoShow && this.mode == 0) {
			this.config.display(this.listener, this.context);
		}
	}

	public final void restoreBackupState() {
		if (this.backupLink != null && this.backupLink.savedState != null) {
			// The backup's saved state goes into the current context's store, and event 112 is
			// sent only if this session is the active one.
			this.context.stateStore.put(this.backupLink.savedState, (byte) 2);
			this.backupLink.version++;
			if (this.config != null && this.config.getActiveSession() == this.listener) {
				this.config.dispatch(112);
			}
		}
	}

	public final boolean isPageRequest() {
		// Only modes 0, 1 and 67 count as page requests.
		if (this.mode != 1 && this.mode != 0 && this.mode != 67) {
			return false;
		}
		return true;
	}

	/**
	 * 开始连接
	 * @return 结果码
	 */
	private final int loadExe() {
		// -2 means no service host is configured, and nothing is sent.
		if (StringUtils.isEmpty(Browser.serviceHost)) {
			return -2;
		}
		int code = -1;
		try {
			WebClient.instance.getSettings();
			//根据标志位判断使用Get还是Post方式
			byte[] myByteArray = ByteCodec.buildRequest(this.checkFlag(21) ? (byte) 1 : (byte) 0);
			String originUrl = new StringBuffer().append(Browser.serviceHost).append(Browser.servicePath).toString();
			String[] parts;
			// The service URL must split into host and path; a sendRequest result of 1 leads to
			// parsing, while anything else, including a failed split (0), yields -1.
			if ((code = (parts = StringUtils.splitHostPath(new StringUtils(originUrl).normalize())) != null
					&& parts.length == 2 ? this.sendRequest("http://", parts[0], parts[1], myByteArray) : 0) == 1) {
				code = this.parseTextMessage();
			} else {
				code = -1;
			}
		} catch (Exception e) {
			// An exception returns whatever code held at that point; the finally block closes the
			// streams on every path.
			return code;
		} finally {
			this.closeStreams();
		}
		return code;
	}

	/**
	 * 该方法完成文本Message的解析处理
	 *
	 * @return 结果码
	 */
	private int parseTextMessage() {
		Element rsp = null;
		DataInputStream in = null;
		try {
			// The reply must start with byte 96, then two skipped bytes, then a byte equal to 208,
			// then 12 skipped bytes before the WBXML body; otherwise rsp stays null and code stays
			// -1.
			byte lead = (in = this.connection.openDataInputStream()).readByte();
			int code = -1;
			if (lead == 96) {
				in.readByte();
				in.readByte();
				if ((0xff & in.readByte()) == 208) {
					in.skip(12L);
					WebClient.instance.getSettings();
					rsp = ByteCodec.newElement();
					WbxmlParser.parse(in, rsp);
					// Child 0 holds the result code, or -1 when it is absent.
					code = ByteCodec.intValue(WbxmlParser.child(rsp, 0), -1);
				}
			}
			// Returning here on -1 also means rsp is never read while it is null; under flag 21,
			// codes 0 and 2 return without building a page.
			if (code == -1 || (code == 0 || code == 2) && this.checkFlag(21)) {
				return code;
			}

			// Children 1, 2, 3, 4, 7 and 8 give title, type, link, menu URL, message and extra
			// lines.
			Element titleNode = WbxmlParser.child(rsp, 1);
			Element typeNode = WbxmlParser.child(rsp, 2);
			Element urlNode = WbxmlParser.child(rsp, 3);
			Element menuNode = WbxmlParser.child(rsp, 4);
			Element messageNode = WbxmlParser.child(rsp, 7);
			Element linesNode = WbxmlParser.child(rsp, 8);

			String title = ByteCodec.stringValue(titleNode, (String) null);
			int type = ByteCodec.intValue(typeNode, -1);
			String linkUrl = ByteCodec.stringValue(urlNode, (String) null);
			String menuUrl = ByteCodec.stringValue(menuNode, (String) null);
			String message = ByteCodec.stringValue(messageNode, (String) null);
			String lines = ByteCodec.stringValue(linesNode, (String) null);
			boolean isWriten = false;

			if (this.isFirstLoad()) {
				this.resetPage();
			}

			this.context.setTitle(Messages.get(581));
			this.context.setLayout(8);
			this.context.beginBody();
			this.context.beginParagraph();

			// Type 0 with a link builds a message, any CRLF-separated lines in a styled paragraph,
			// a continue link prefixed "ext:CC00:ext:a:" and a cancel link that closes the window
			// under flag 21 or goes back otherwise.
			if (StringUtils.isNotEmpty(linkUrl) && type == 0) {
				this.context.addText(StringUtils.join(Messages.get(574), Messages.get(575), message,
						Messages.get(576), Messages.get(577)));
				this.context.addLineBreak();

				if (StringUtils.isNotEmpty(lines)) {
					String[] rows = StringUtils.split(lines, "\r\n");
					RequestHeaders ph = new RequestHeaders();
					ph.set(41, 10000, (byte) 9);
					this.context.addStyle(ph);
					this.context.beginParagraph();
					for (int i = 0; i < rows.length; i++) {
						this.context.addText(rows[i]);
						this.context.addLineBreak();
					}
					this.context.endParagraph();
				}

				this.context.addText(Messages.get(578));
				this.context.addLineBreak();
				this.context.beginLink(new StringBuffer().append("ext:CC00:ext:a:").append(linkUrl).toString(), null);
				this.context.addText(StringUtils.concat(Messages.get(328), "      "));
				this.context.endLink();

				this.context.beginLink(new StringBuffer().append("ext:CC01:").append(
						this.checkFlag(21) ? "ext:close_window" : "ext:back").toString(), null);
				this.context.addText(Messages.get(324));
				this.context.endLink();
				this.context.addLineBreak();
				isWriten = true;
			}

			// Type 1 with a menu URL adds a prompt and an ext:a: link to that URL.
			if (StringUtils.isNotEmpty(menuUrl) && type == 1) {
				this.context.addText(Messages.get(580));
				this.context.addLineBreak();
				this.context.beginLink(new StringBuffer().append("ext:a:").append(menuUrl).toString(), null);
				this.context.addText(Messages.get(572));
				this.context.endLink();
				this.context.addLineBreak();
				this.context.addLineBreak();
				isWriten = true;
			}

			// The title is shown only when neither block above wrote anything, and a fixed message
			// is the last fallback.
			if (StringUtils.isNotEmpty(title) && !isWriten) {
				this.context.addText(title);
				this.context.addLineBreak();
				isWriten = true;
			}

			if (!isWriten) {
				this.context.addText(Messages.get(573));
				this.context.addLineBreak();
			}

			this.context.endParagraph();
			this.context.finish();

			// On later loads, flag 21 opens the page through config, otherwise the session shows
			// it unless the loader stopped or flag 2 is set.
			if (!this.isFirstLoad()) {
				if (this.checkFlag(21)) {
					this.config.open(this.context, (byte) 0);
				} else if (this.isRunning() && !this.checkFlag(2)) {
					this.listener.show(this.context);
				}
			}
			return 1;
		} catch (Exception e) {
			// Any parse or stream failure returns 0; finally closes the stream and releases rsp.
			return 0;
		} finally {
			StringUtils.close((InputStream) in);
			StringUtils.release(rsp);
		}
	}

	/** 执行请求 */
	private void executeRequest() {
		if (this.forceReload) {
			int time = 5000;
			int index;
			if (this.forceReload && (index = this.url.indexOf(';')) != -1) {
				int seconds;
				if ((seconds = StringUtils.parseIntOr(this.url.substring(0, index), -1)) != -1) {
					time = seconds * 1000;
				}
				this.url = this.url.substring(index + 1, this.url.length());
			}

			this.cancelTimer();
			this.setState(5);
			// "0;url" skips the sleep entirely.
			if (time != 0) {
				StringUtils.sleep(time);
			}

			if (this.isRunning()) {
				PageSession.refresh(this.context);
			}
		}

		boolean isInParserUrl = false;
		// Local URLs open as frames through PageBridge, or config.handleUrl may take the URL;
		// either way both reload flags are cleared and no network load happens.
		if ((this.forceReload || this.forceReloadAlt) && this.url != null && this.config != null) {
			if (isInParserUrl = StringUtils.isLocalUrl(this.url)) {
				this.forceReloadAlt = false;
				this.forceReload = false;
				Object[] frames = PageBridge.parseFrames(this.url);
				DownloadTask nDt = PageBridge.createTask(0);
				Object[] objs = PageBridge.buildArgs(this.listener, this.context, nDt);
				this.config.openFrames(frames, objs);
			} else if (isInParserUrl = this.config.handleUrl(this.url)) {
				this.forceReloadAlt = false;
				this.forceReload = false;
			}
		}

		if (isInParserUrl) {
			return;
		}

		if (!this.isRunning()) {
			return;
		}

		try {
			if (!StringUtils.startsWith(this.url, "http://")
					&& !StringUtils.startsWith(this.url, "https://")
					&& !StringUtils.isLocalUrl(this.url)) {
				this.url = StringUtils.concat("http://", this.url);
				this.context.urls[0] = this.url;
			}
			int max = 2;
			if (firstRequestTime == 0L && StatusBar.inputDirection == 0) {
				max = 3;
			}
			int data = 0;
			// A -2 or -4 result kept from the previous run becomes this run's retryMode.
			if (this.failureMode != 1 && this.retryMode == 1) {
				this.retryMode = this.failureMode;
				this.failureMode = (byte) 1;
			}

			// 未连接成功,则切换连接方式重试
			for (int i = 0; i < max; i++) {
				// Each failed attempt switches connMode between 0 and 1 unless the connection is
				// fixed, so two attempts try both modes.
				if ((data = this.connect()) != 1 && !isFixedConnection()) {
					this.connMode = (byte) (this.connMode == 0 ? 1 : 0);
				}
				if (data == 1) {
					this.saveConnMode(this.connMode, false);
				}
				if (data == 1 || !this.isRunning()) {
					break;
				}
			}

			if (this.checkFlag(25)) {
				if (data == 1) {
					failCount = (byte) 0;
				} else if (failCount < 2) {
					failCount = (byte) (failCount + 1);
				}
				this.flags = StringUtils.setFlag(this.flags, 33554432);
			}

			// A -4 or -2 result gets one more connect with retryMode set to that code, then
			// retryMode goes back to 1.
			if (data == -4 || data == -2) {
				this.retryMode = (byte) data;
				data = this.connect();
				this.retryMode = (byte) 1;
			}

			// -2 and -4 are kept in failureMode for the next run; -3 and -5 only reset.
			if (data == -2) {
				this.resetLoad(true);
				this.failureMode = (byte) data;
				return;
			}
			if (data == -3) {
				this.resetLoad(true);
				return;
			}
			if (data == -4) {
				this.resetLoad(true);
				this.failureMode = (byte) data;
				return;
			}
			if (data == -5) {
				this.resetLoad(true);
				return;
			}
			// On other failures under reload or flag 22, the old context moves to backupLink and a
			// fresh task with the same pageId, frame, source and urls takes its place.
			if (data != 1 && this.isRunning()) {
				this.errorCode = StringUtils.mergeFlag(this.errorCode, 2);
				this.errorFlag = 1;
				if (this.forceReload || this.forceReloadAlt || this.checkFlag(22)) {
					this.backupLink = this.context;
					this.context = DownloadTask.create(this.backupLink.pageId, this.backupLink.frame);
					this.context.source = this.backupLink.source;
					this.context.urls = this.backupLink.urls;
				}
				this.forceReloadAlt = false;
				this.forceReload = false;
				return;
			}

			if (this.context != null) {
				this.context.version++;
			}
			this.setState(2);
			if (this.connection == null) {
				throw new IOException();
			}
			Thread.yield();
			boolean opened;
			// A loader stopped while connecting closes its streams and parses nothing.
			if (!this.isRunning()) {
				this.closeStreams();
				opened = false;
			} else {
				int code = this.responseCode = this.connection.getResponseCode();
				StringUtils.logMessage(this.connection.getResponseMessage());
				// Only 200, 413 and 206 are read on; any other status is stored in errorCode.
				if (code != HttpConnection.HTTP_OK
						&& code != HttpConnection.HTTP_REQ_ENTITY_TOO_LARGE
						&& code != HttpConnection.HTTP_PARTIAL) {
					this.closeStreams();
					this.errorFlag = 1;
					this.errorCode = code;
					opened = false;
				} else {
					String headerContentType = this.connection.getHeaderField("Content-Type");
					// getLength gives -1 when the server sends no length.
					this.timestamp = this.connection.getLength();
					String[] typeParts = StringUtils.parseContentType(headerContentType);
					this.contentType = typeParts[0];
					this.charset = typeParts[1];
					this.ioFuncStream = this.openContentStream(this.connection, this.lengthHolder = new int[1]);
					this.inStream = new DataInputStream(this.ioFuncStream);
					opened = true;
				}
			}
			if (!opened) {
				return;
			}

			this.context.setUrl(this.url);
			Thread.yield();
			if (this.isRunning()) {
				// An empty string stands in for a missing type so the checks below cannot throw on
				// null.
				if (this.contentType == null) {
					this.contentType = "";
				}
				try {
					// WMLC, gb charsets the device cannot decode, and windows-1256 all reset the
					// load.
					if ("application/vnd.wap.wmlc".equals(this.contentType)) {
						this.resetLoad(true);
					} else if (this.charset != null && this.charset.indexOf("gb") != -1 && !Device.supportsGb()
							|| StringUtils.equalsIgnoreCase("windows-1256", this.charset)) {
						this.resetLoad(true);
					} else if (!"text/vnd.wap.wml".equals(this.contentType)
							&& this.contentType.indexOf("vnd.wap.wml") == -1
							|| this.responseCode == HttpConnection.HTTP_REQ_ENTITY_TOO_LARGE
							|| this.responseCode == HttpConnection.HTTP_PARTIAL) {
						if (!"application/xhtml+xml".equals(this.contentType)
								&& !"application/vnd.wap.xhtml+xml".equals(this.contentType)
								&& this.contentType.indexOf("xhtml+xml") == -1
								&& this.contentType.indexOf("text/html") == -1
								|| this.responseCode == HttpConnection.HTTP_REQ_ENTITY_TOO_LARGE
								|| this.responseCode == HttpConnection.HTTP_PARTIAL) {
							// Other text types except text/vnd.sun.j2me.app-descriptor reset the
							// load, as does multipart/mixed; images are streamed and handed to
							// deliverPage when loadStream returns false.
							if (this.contentType.startsWith("text/")
									&& !this.contentType.equals("text/vnd.sun.j2me.app-descriptor")
									&& this.responseCode != HttpConnection.HTTP_REQ_ENTITY_TOO_LARGE
									&& this.responseCode != HttpConnection.HTTP_PARTIAL) {
								this.resetLoad(true);
							} else if (StringUtils.startsWith(this.contentType, "multipart/mixed")) {
								this.resetLoad(true);
							} else if (StringUtils.startsWith(this.contentType, "image")) {
								this.forceReloadAlt = false;
								this.forceReload = false;
								String fileName = StringUtils.parseFileName(this.connection.getHeaderField("Content-Disposition"));
								String contentLength = StringUtils.parseLength(this.connection.getHeaderField("Content-Length"));
								if (!this.loadStream(this.ioFuncStream)) {
									this.deliverPage(fileName, contentLength);
								}
							} else {
								this.forceReload = false;
								this.forceReloadAlt = false;
								// A body starting with an XML declaration is parsed as WML
								// (argument 1); anything else goes to deliverPage with the file
								// name and length from the headers.
								if (this.startsWithXmlDecl()) {
									this.computeBackoff(1);
								} else {
									this.deliverPage(StringUtils.parseFileName(this.connection.getHeaderField("Content-Disposition")),
											StringUtils.parseLength(this.connection.getHeaderField("Content-Length")));
								}
							}
						} else {
							int sVDR;
							switch (sVDR = this.computeBackoff(this.headless
									? "application/vnd.wap.xhtml+xml".equals(this.contentType) ? 3 : 5
									: "application/vnd.wap.xhtml+xml".equals(this.contentType) ? 2 : 0)) {
							// -2 resets with true and -1 with false; other results leave the page
							// as parsed.
							case -2:
							case -1:
								this.resetLoad(sVDR == -2);
								break;
							default:
								break;
							}
							this.headless = false;
						}
					} else {
						int sVDR;
						switch (sVDR = this.computeBackoff(this.headless ? 4 : 1)) {
						case -2:
						case -1:
							this.resetLoad(sVDR == -2);
							break;
						default:
							break;
						}
						this.headless = false;
					}
				} catch (Exception exp) {
				}
			}
		} catch (OutOfMemoryError err) {
			// 资源在 finally 中释放
		} catch (Exception x) {
			// 资源在 finally 中释放
		} finally {
			// Runs for every exit from the try block, including the early returns after a failed
			// connect, so streams close and the listener always hears that loading ended.
			this.closeStreams();
			this.loadStep = 0;
			this.listener.finishLoading();
		}
	}
}
