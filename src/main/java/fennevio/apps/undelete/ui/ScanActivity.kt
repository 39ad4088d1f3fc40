/*
 * Runs one scan of a storage volume on a single background thread, shows the found files in pager
 * tabs by category, and hosts the restore and shred work started from those lists. onCreate reads
 * the volume and scan options from saved state or the launch intent, setupPager builds the tabs
 * and progress holders, and startScan opens the file system through FileScanner and scans it
 * inside runSafe, which retries failures and then reports them in a dialog. While the user is away
 * during a scan, an ongoing notification with id 2 shows progress and a pause, resume or results
 * action. The scanning, restoring and shredding flags decide whether the user may leave and
 * whether a selection action mode may start.
 */
package fennevio.apps.undelete.ui

import android.app.AlertDialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.os.RemoteException
import android.os.SystemClock
import android.support.v4.app.NotificationCompat
import android.support.v4.view.ViewPager
import android.support.v7.view.ActionMode
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileEntry
import fennevio.apps.undelete.storage.FileSystem
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.ui.base.ActionToast
import fennevio.apps.undelete.ui.base.BaseActivity
import fennevio.apps.undelete.ui.base.FolderPickerHost
import fennevio.apps.undelete.ui.base.OperationResult
import fennevio.apps.undelete.ui.base.ProgressHolder
import fennevio.apps.undelete.ui.base.PurchaseHost
import fennevio.apps.undelete.ui.base.TabTitle
import fennevio.apps.undelete.ui.base.wizard.RestoreWizard
import fennevio.apps.undelete.ui.base.wizard.ShredWizard
import fennevio.apps.undelete.ui.fragments.FileListFragment
import fennevio.apps.undelete.ui.fragments.FiltersFragment
import fennevio.apps.undelete.ui.widgets.GrowingLayout
import fennevio.apps.undelete.ui.widgets.SmartUpdateFrame
import fennevio.apps.undelete.util.FileScanner
import fennevio.apps.undelete.util.Prefs
import fennevio.apps.undelete.util.UndeleteService
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.Delegates
import tiny.lib.kotlin.android.asActivityPendingIntent
import tiny.lib.kotlin.android.asServicePendingIntent
import tiny.lib.kotlin.android.logDebug
import tiny.lib.kotlin.android.logError
import tiny.lib.kotlin.android.logWarn
import tiny.lib.kotlin.android.toIntent
import tiny.lib.kotlin.android.ext.Tiny
import tiny.lib.kotlin.android.ext.alertDialog
import tiny.lib.kotlin.android.ext.choiceDialog
import tiny.lib.kotlin.android.ext.runUI
import tiny.lib.log.Logger
import tiny.lib.misc.annotations.ContentView
import tiny.lib.misc.app.ExPagerAdapter
import tiny.lib.misc.app.bindView
import tiny.lib.misc.utils.Events
import tiny.lib.misc.utils.IntentUtils
import tiny.lib.views.viewpager.TitlePageIndicator

@ContentView("R.layout.scan_activity")
class ScanActivity : BaseActivity(), PurchaseHost, FolderPickerHost, RestoreWizard, ShredWizard, Events.Listener {

    companion object {

        const val tag = "ScanActivity"

        const val extraVolume = "extra_volume"
        const val extraDeepScan = "extra_deep_scan"
        const val extraShredFiles = "extra_shred_files"
        const val extraGenericScan = "extra_generic_scan"
        const val extraFileTypes = "extra_file_types"

        /**
         * Sent through Events after the sort dialog stores a new order in Prefs.
         */
        const val eventSortChanged = "EVENT_SORT_CHANGED"

        /**
         * Builds the intent that onCreate reads back. fileTypes becomes an IntArray of FileType
         * ordinals: two types with ordinals 3 and 7 become [3, 7]. A null list leaves the extra
         * null, so onCreate keeps an empty selection.
         */
        fun createIntent(volume: StorageVolume, deepScan: Boolean, shredFiles: Boolean, genericScan: Boolean,
                         fileTypes: List<FileType>?): Intent {
            return IntentUtils.getIntent(ScanActivity::class.java)
                    .putExtra(extraVolume, volume)
                    .putExtra(extraDeepScan, deepScan)
                    .putExtra(extraGenericScan, genericScan)
                    .putExtra(extraShredFiles, shredFiles)
                    .putExtra(extraFileTypes, fileTypes?.let { types ->
                        // file types travel as their ordinals
                        val s = IntArray(types.size)
                        for (i in types.indices) {
                            s[i] = types[i].ordinal
                        }
                        s
                    })
        }
    }

    /**
     * Container that the scan, restore and shred progress views are added to and removed from;
     * onCreate links it to mainFrame as its neighbour view.
     */
    override val progress: GrowingLayout by bindView()
    private val mainFrame: SmartUpdateFrame by bindView()
    private val pagerHeader: TitlePageIndicator by bindView()
    private val pager: ViewPager by bindView()
    /**
     * Assigned in setupPager. Like the other notNull delegates here, reading it before assignment
     * throws.
     */
    private var pagerAdapter: ExPagerAdapter by Delegates.notNull()
    override var volume: StorageVolume by Delegates.notNull()
    /**
     * FileType ordinals chosen for the scan. It is empty when none were passed, and setupPager
     * then sees no categories.
     */
    private var selectedIndices: IntArray = IntArray(0)
    /**
     * Created in setupPager, so startScan and any restore or shred must come after it.
     */
    private var scanProgress: ProgressHolder by Delegates.notNull()
    override var restoreProgress: ProgressHolder by Delegates.notNull()
    override var shredProgress: ProgressHolder by Delegates.notNull()

    /**
     * One shared notification action. showResumeAction, showPauseAction and showResultsAction
     * rewrite its icon, intent and title in place, and it starts out as the resume action.
     */
    private val notifyAction: NotificationCompat.Action by lazy(LazyThreadSafetyMode.NONE) {
        NotificationCompat.Action(Tiny.resId("R.drawable.ic_action_av_play"), getString(R.string.resume_in_background),
                UndeleteService::class.java.toIntent(UndeleteService.ACTION_RESUME).asServicePendingIntent())
    }
    /**
     * Partial wake lock, or null when no power service is returned. It is acquired for each scan
     * attempt and released in that attempt's finally block and in onDestroy.
     */
    private val wakeLock: PowerManager.WakeLock? by lazy(LazyThreadSafetyMode.NONE) {
        (getSystemService(Context.POWER_SERVICE) as PowerManager?)?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag)
    }
    private val notificationManager: NotificationManager by lazy(LazyThreadSafetyMode.NONE) {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    /**
     * Reopens this activity with SINGLE_TOP, so an instance already on top gets onNewIntent
     * instead of a new instance being created.
     */
    private val notifyIntent: PendingIntent by lazy(LazyThreadSafetyMode.NONE) {
        ScanActivity::class.java.toIntent()
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .asActivityPendingIntent(0, context = this)
    }
    /**
     * Shared by every update of notification id 2: scan progress, pause and resume states, and
     * completion.
     */
    private val notificationBuilder: NotificationCompat.Builder by lazy(LazyThreadSafetyMode.NONE) { NotificationCompat.Builder(this) }

    /**
     * Set by startScan on the scheduler thread and read on the UI thread to pause, resume and
     * close. It is null before a scan opens it or when opening fails.
     */
    private var fileSystem: FileSystem? = null
    private var _actionMode: ActionMode? = null

    private var _restoring = false
    private var _shredding = false

    /**
     * Set true inside the scan task. abortScan and the end of each runSafe task set it false.
     * canLeave, onUserLeaveHint, onDestroy and runSafe's retry decision read it.
     */
    private var scanning = false

    /**
     * Set by abortRestore and abortShred. startRestore clears the restore flag before each run.
     */
    private var _restoreAborting = AtomicBoolean(false)
    private var _shredAborting = AtomicBoolean(false)

    /**
     * These overrides only expose the backing fields above to the host interfaces.
     */
    override var restoring: Boolean; get() = _restoring; set(v: Boolean) {
        _restoring = v
    }
    override var shredding: Boolean; get() = _shredding; set(v: Boolean) {
        _shredding = v
    }
    override var restoreAborting: AtomicBoolean; get() = _restoreAborting; set(v: AtomicBoolean) {
        _restoreAborting = v
    }
    override var shredAborting: AtomicBoolean; get() = _shredAborting; set(v: AtomicBoolean) {
        _shredAborting = v
    }
    override var actionMode: ActionMode?; get() = _actionMode; set(v: ActionMode?) {
        _actionMode = v
    }

    private var deepScan = false
    private var shredFiles = false
    private var genericScan = false

    override var adsEnabled = true

    /**
     * True only after the user has left during a scan. Every notify call checks it, so nothing
     * posts while the activity is in front. onResume and abortScan clear it.
     */
    private var showResumeNotification = false
    /**
     * Error dialog kept back while the activity is in the background; onResume shows it once and
     * drops it.
     */
    private var _dialog: AlertDialog? = null

    // whether the scan may keep running while the activity is in the background
    private var canScanInBackground = false

    /**
     * Tab titles in the order addTab added them, which is also the page order.
     */
    private val tabs = mutableListOf<TabTitle>()

    /**
     * Single thread, so the scan task and its retries run one after another and never overlap.
     */
    private val scheduler = Executors.newSingleThreadExecutor()

    fun isInBackground(): Boolean = inBackground

    fun setDialog(dialog: AlertDialog?) {
        _dialog = dialog
    }

    /**
     * The first call only retitles the progress and sets the abort flag. A second call while the
     * flag is still set also clears restoring and removes the restore progress view at once.
     */
    fun abortRestore() {
        if (restoreAborting.get()) {
            restoring = false
            progress.removeView(restoreProgress.view)
        }
        restoreProgress.setTitle(R.string.message_aborting)
        restoreAborting.set(true)
    }

    /**
     * Same two-step handling as abortRestore, applied to the shred progress and flag.
     */
    fun abortShred() {
        if (shredAborting.get()) {
            shredding = false
            progress.removeView(shredProgress.view)
        }
        shredProgress.setTitle(R.string.message_aborting)
        shredAborting.set(true)
    }

    /**
     * Clears scanning and showResumeNotification before the scanner aborts. The failing scan is
     * then not retried, because runSafe retries only while scanning, and no further notification
     * is posted.
     */
    fun abortScan() {
        scanProgress.setTitle(R.string.message_aborting)
        showResumeNotification = false
        scanning = false
        notificationManager.cancel(2)
        FileScanner.instance.abort()
    }

    /** Returns true when nothing is running; otherwise finishes the action mode or asks to abort. */
    fun canLeave(): Boolean {
        // Only the first active state is handled, in this order: open action mode, restore, scan,
        // shred. Anything other than the final branch returns false.
        if (actionMode != null) {
            actionMode?.finish()
        } else if (restoring) {
            alertDialog {
                titleRes(R.string.confirmAbort)
                messageRes(R.string.abortRestore)
                positiveButton(R.string.abort) { abortRestore() }
                negativeButton(R.string.no)
            }.show()
        } else if (scanning) {
            alertDialog {
                titleRes(R.string.confirmAbort)
                messageRes(R.string.abortScan)
                positiveButton(R.string.abort) { abortScan() }
                negativeButton(R.string.no)
            }.show()
        } else if (shredding) {
            alertDialog {
                titleRes(R.string.confirmAbort)
                messageRes(R.string.abortShred)
                positiveButton(R.string.abort) { abortShred() }
                negativeButton(R.string.no)
            }.show()
        } else {
            return true
        }

        return false
    }

    private var lastBackPress: Long = 0L
    /**
     * Leaving takes two presses within 3000 ms. Presses at 10000 and 11500 ms leave. A second
     * press at 14000 ms is 4000 ms later, so it shows the prompt again and restarts the window.
     */
    override fun onBackPressed() {
        if (canLeave()) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastBackPress > 3000) {
                lastBackPress = SystemClock.elapsedRealtime()
                Toast.makeText(this, R.string.back_prompt, Toast.LENGTH_SHORT).show()
            } else {
                // Scanner and file system cleanup runs on another executor so the activity can
                // finish at once. Exceptions there are dropped.
                Tiny.tasks().executor().submit(Runnable {
                    try {
                        FileScanner.instance.clear()
                        fileSystem?.close()
                        FileScanner.instance.session().close()
                    } catch (e: Exception) {
                    }
                })
                super.onBackPressed()
            }
        }
    }

    private var inBackground = false

    /**
     * Acts only during a scan, and sets showResumeNotification first so the calls below post the
     * notification. With canScanInBackground the scan continues and the notification offers pause.
     * Otherwise the progress, the file system scan and the notification are all switched to the
     * paused state.
     */
    override fun onUserLeaveHint() {
        if (scanning) {
            inBackground = true
            showResumeNotification = true
            if (canScanInBackground) {
                showPauseAction()
            } else {
                scanProgress.pause()
                showResumeAction()
                fileSystem?.pauseScan()
            }
        }

        super.onUserLeaveHint()
    }


    /**
     * Coming back to the front shows any held error dialog, removes the notification, and resumes
     * a scan that onUserLeaveHint paused.
     */
    override fun onResume() {
        super.onResume()
        inBackground = false
        _dialog?.show()
        _dialog = null

        showResumeNotification = false
        notificationManager.cancel(2)

        try {
            // With no file system the null check yields false, so there is nothing to resume.
            if (fileSystem?.isPaused() ?: false) {
                scanProgress.resume()
                fileSystem?.resumeScan()
            }
        } catch (e: Exception) {
            logWarn("Error", e)
        }

    }


    /**
     * The picker receives the first entry, or null for a null list, so a non-null list must not be
     * empty. The picked path is resolved through FileScanner before the restore starts.
     */
    fun chooseRestoreFolder(files: List<FileEntry>?) {
        runUI {
            pickRestoreFolder(files?.get(0), volume) { path ->
                actionMode?.finish()
                startRestore(File(FileScanner.instance.resolvePath(path)), files)
            }
        }
    }

    /**
     * Clears the abort flag and sets restoring before going async, so canLeave and
     * startSupportActionMode see the restore right away.
     */
    fun startRestore(outPath: File, files: List<FileEntry>?) {
        restoreAborting.set(false)
        restoring = true
        Tiny.tasks().async { showRestoreResult(restoreFiles(files, outPath.absolutePath, restoreProgress), outPath) }
    }

    /**
     * Shows a success or error toast on the UI thread. Its action opens FSListActivity at the
     * output folder.
     */
    fun showRestoreResult(success: Boolean, dir: File) {
        val path = dir.absolutePath

        runUI {
            ActionToast.make(this, if (success) R.string.toast_text_restore_success_multiple else R.string.toast_text_restore_error_multiple, Toast.LENGTH_LONG) {
                startActivity(FSListActivity.createIntent(path))
            }.show()
        }
    }

    /**
     * Adds a FileListFragment page for the category key. The change listener keeps the tab count
     * equal to the category's item list size, or 0 when the category is missing, and redraws the
     * header.
     */
    private fun addTab(category: Int, tab: TabTitle) {
        tabs.add(tab)
        val browse = FileScanner.instance.categories().get(category)
        val items = browse?.first
        browse?.second?.setListener(FileScanner.ChangeListener.of {
            tab.setCount(items?.size() ?: 0)
            pagerHeader.invalidate()
        })

        val args = Bundle()
        args.putInt(FileListFragment.EXTRA_POSITION, category)
        args.putBoolean(extraShredFiles, shredFiles)
        args.putParcelable(extraVolume, volume)
        pagerAdapter.addPage(FileListFragment::class.java, args, tab)
    }

    override fun onSupportNavigateUp(): Boolean {
        if (canLeave()) {
            finish()
            return true
        }

        return false
    }

    /**
     * Must run before startScan, because it also creates the three progress holders that the scan,
     * restore and shred code use.
     */
    private fun setupPager(volume: StorageVolume) {
        supportActionBar?.apply {
            setTitle(R.string.app_name_ab)
            subtitle = volume.displayName
            setDisplayHomeAsUpEnabled(true)
        }

        pagerAdapter = ExPagerAdapter(this, pager, null)
        pager.setAdapter(pagerAdapter)
        // The scanner is a shared instance. Resetting it and clearing every category listener
        // stops tabs from an earlier activity instance from getting updates.
        FileScanner.instance.reset()
        val scanner = FileScanner.instance
        for (i in 0..scanner.categories().size() - 1) {
            scanner.categories().valueAt(i).second.clearListener()
        }
        val color = resources.getColor(R.color.action_bar_color)

        // Maps ordinals to FileType values and keeps the distinct categories. With deepScan and
        // types from categories 1 and 4, categories is {1, 4}, so All is added because size > 1,
        // then Images and Video. Without deepScan all seven tabs are added.
        val indices = selectedIndices.map { FileType.values()[it] }
        val categories = indices.groupBy { it.category }.keys

        if (!deepScan || categories.size > 1)
            addTab(0, TabTitle(this, getString(R.string.tab_all), color))
        if (!deepScan || categories.contains(1))
            addTab(1, TabTitle(this, getString(R.string.tab_images), color))
        if (!deepScan || categories.contains(4))
            addTab(4, TabTitle(this, getString(R.string.tab_video), color))
        if (!deepScan || categories.contains(2))
            addTab(2, TabTitle(this, getString(R.string.tab_audio), color))
        if (!deepScan || categories.contains(16))
            addTab(16, TabTitle(this, getString(R.string.tab_archives), color))
        if (!deepScan || categories.contains(8))
            addTab(8, TabTitle(this, getString(R.string.tab_documents), color))
        if (!deepScan || categories.contains(32))
            addTab(32, TabTitle(this, getString(R.string.tab_books), color))

        // Keeps at most three pages alive next to the current one, and fewer when fewer categories
        // were selected.
        pager.setOffscreenPageLimit(minOf(3, categories.size))
        pagerHeader.setViewPager(pager)
        pagerHeader.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Changing tabs ends any selection, so a selection never spans tabs.
            override fun onPageSelected(position: Int) {
                actionMode?.finish()
            }

        })

        // All three holders inflate the same layout; only their titles and use differ.
        scanProgress = ProgressHolder(layoutInflater.inflate(R.layout.progress_scan_progress, progress, false))
        restoreProgress = ProgressHolder(layoutInflater.inflate(R.layout.progress_scan_progress, progress, false))
        shredProgress = ProgressHolder(layoutInflater.inflate(R.layout.progress_scan_progress, progress, false))
    }

    /**
     * Returns null while a restore or shred runs, so no selection starts. Otherwise it wraps the
     * callback so actionMode tracks the live mode. The shred item is visible only when shredFiles
     * is set and the file system reports it is writeable.
     */
    override fun startSupportActionMode(callback: ActionMode.Callback): ActionMode? {
        if (restoring || shredding)
            return null

        return super.startSupportActionMode(object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                actionMode = mode
                val result = callback.onCreateActionMode(mode, menu)
                menu?.findItem(R.id.menu_item_shred)?.apply {
                    isVisible = shredFiles && (fileSystem?.isWriteable() ?: false)
                }
                return result
            }

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                return callback.onPrepareActionMode(mode, menu)
            }

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                return callback.onActionItemClicked(mode, item)
            }

            override fun onDestroyActionMode(mode: ActionMode?) {
                actionMode = null
                callback.onDestroyActionMode(mode)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        com.g.a.w.a(f.a.a.a_2.a().a(object : f.a.a.a.a_2<com.g.a.t>() {}.a()) as com.g.a.t)

        Prefs.setAdsSuspended(false)
        progress.setNeighbourView(mainFrame)

        // Background scanning follows the purchase state and is checked again on
        // ADS_RE_ENABLE_EVENT.
        canScanInBackground = Prefs.isPurchased()

        // A restored state takes priority over the launch intent. Both hold the volume and the scan
        // options.
        val extras = savedInstanceState ?: intent?.extras
        // With no volume in either source there is nothing to scan, and the else branch finishes
        // the activity.
        val savedVolume = extras?.getParcelable<StorageVolume>(extraVolume)
        if (savedVolume != null) {
            // Events are subscribed only when a scan will actually start.
            Events.subscribe(this, true, "ADS_RE_ENABLE_EVENT", UndeleteService.ACTION_RESUME, UndeleteService.ACTION_PAUSE)
            Prefs.setFirstEnableTime(null)
            volume = savedVolume
            deepScan = extras?.getBoolean(extraDeepScan, deepScan) ?: deepScan
            selectedIndices = extras?.getIntArray(extraFileTypes) ?: selectedIndices
            shredFiles = extras?.getBoolean(extraShredFiles) ?: shredFiles
            genericScan = extras?.getBoolean(extraGenericScan) ?: genericScan

            // Each block logs one custom analytics event per distinct category name among the
            // selected types. Three image types and one video type give two events. Any Throwable
            // is caught, so analytics never stops setup.
            try {
                if (deepScan && selectedIndices.isNotEmpty()) {
                    selectedIndices.asSequence()
                            .map { FileType.values()[it] }
                            .groupBy { FileType.getCategoryName(it.category) }
                            .keys.forEach { cat ->
                                Answers.getInstance().logCustom(CustomEvent("File Scan")
                                        .putCustomAttribute("Category", cat))
                            }
                }

                if (genericScan && selectedIndices.isNotEmpty()) {
                    selectedIndices.asSequence()
                            .map { FileType.values()[it] }
                            .groupBy { FileType.getCategoryName(it.category) }
                            .keys.forEach { cat ->
                                Answers.getInstance().logCustom(CustomEvent("Generic Scan")
                                        .putCustomAttribute("Category", cat))
                            }
                }

                if (shredFiles && selectedIndices.isNotEmpty()) {
                    selectedIndices.asSequence()
                            .map { FileType.values()[it] }
                            .groupBy { FileType.getCategoryName(it.category) }
                            .keys.forEach { cat ->
                                Answers.getInstance().logCustom(CustomEvent("Shred Scan")
                                        .putCustomAttribute("Category", cat))
                            }
                }

                // A scan with none of the three options is logged as a journal scan.
                if (!deepScan && !shredFiles && !genericScan) {
                    Answers.getInstance().logCustom(CustomEvent("Journal Scan"))
                }
            } catch (e: Throwable) {
            }

            // setupPager must come first, because startScan uses the progress holders it creates.
            setupPager(volume)

            startScan(volume)
        } else {
            finish()
        }
    }

    /**
     * Uses the same keys as createIntent, so onCreate reads saved state and launch extras alike.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putParcelable(extraVolume, volume)
        outState?.putBoolean(extraDeepScan, deepScan)
        outState?.putIntArray(extraFileTypes, selectedIndices)
        outState?.putBoolean(extraShredFiles, shredFiles)
        outState?.putBoolean(extraGenericScan, genericScan)
    }

    /**
     * ACTION_RESUME arrives here from the activity intent that showResumeAction builds for
     * unpurchased users. It opens the purchase dialog instead of resuming.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.action == UndeleteService.ACTION_RESUME) {
            showPurchaseDialog()
        }
    }

    /**
     * Runs [run] on [scheduler]; a failed result while scanning is retried up to [retries] times,
     * then reported in a dialog offering to retry or abort.
     */
    fun runSafe(scheduler: ExecutorService, retries: Int = 3, run: () -> OperationResult) {
        scheduler.submit(Runnable {
            setDialog(null)
            var result: OperationResult
            // An exception becomes a failed result with an unknown-error message, so it takes the
            // same retry path as a reported failure.
            try {
                result = run()
            } catch (e: Exception) {
                if (!isFinishing && !isDestroyed && !scanning) {
                    logError("runSafe", e)
                }
                result = OperationResult(false, getString(R.string.unknown_error), false)
            }

            // Retries only while scanning and while the activity is alive, and each retry is
            // queued on the same thread. With retries 3, a run that always fails executes four
            // times before the dialog appears. The dialog's Retry then starts again with retries
            // still at 0.
            if (!result.success && !isFinishing && !isDestroyed && scanning) {
                if (retries > 0) {
                    runSafe(scheduler, retries - 1, run)
                } else {
                    runUI {
                        try {
                            val dialog = alertDialog {
                                titleRes(R.string.error)
                                message(result.message)
                                positiveButton(R.string.retry) { runSafe(scheduler, retries, run) }
                                negativeButton(R.string.close) { abortScan() }
                            }

                            // In the background the error shows as a toast now, and the dialog is
                            // kept for onResume.
                            if (isInBackground()) {
                                Toast.makeText(this, getString(R.string.error) + ": " + result.message + "!", Toast.LENGTH_LONG).show()
                                setDialog(dialog)
                            } else {
                                dialog.show()
                            }
                        } catch (e: Exception) {
                            Logger.e("safeCall", e)
                            Toast.makeText(this, getString(R.string.error) + ": " + result.message + "!", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            } else {
                setDialog(null)
            }
            // Cleared after every task, including one that has just queued a retry; the scan block
            // sets it again when the retry runs.
            scanning = false
        })
    }

    /**
     * Prepares the notification with the resume action, then runs the scan through runSafe. Each
     * retry closes any earlier file system and opens a new one.
     */
    private fun startScan(volume: StorageVolume) {
        val builder = notificationBuilder
        builder.setContentTitle(getString(R.string.scan_paused))
        builder.setSmallIcon(Tiny.resId("R.drawable.ic_app_notify"))
        builder.setOngoing(true)
        builder.setContentIntent(notifyIntent)
        builder.addAction(notifyAction)

        runSafe(scheduler) {
            try {
                runUI {
                    progress.addView(scanProgress.view)
                    // The 10000 bound matches the maximum passed to the notification's
                    // setProgress.
                    scanProgress.setProgressBounds(10000)
                    scanProgress.setTitle(-1, R.string.message_initializing, R.string.calculating)
                }

                if (Logger.debugEnabled) logDebug("Performing scan...", null)
                // Keeps the CPU awake during the scan attempt; the finally block below releases
                // it.
                wakeLock?.acquire()
                scanning = true

                if (Logger.debugEnabled) logDebug("Opening file system...", null)
                fileSystem?.close()
                fileSystem = FileScanner.instance.openFileSystem(volume, genericScan)
                if (fileSystem == null) {
                    return@runSafe OperationResult(false, "Can't open file system!", false)
                }

                val fs = fileSystem!!
                if (Logger.debugEnabled) logDebug("Scanning...", null)
                var lastUpdate = 0L
                FileScanner.instance.mount(fs)
                if (Logger.debugEnabled) logDebug("Mounted FS", null)

                val filters = ArrayList<FileScanner.Filter>()
                if (shredFiles) {
                    filters.add(FileScanner.shredFilter)
                }

                // !deepScan and deepScan go in as two flags, so exactly one is true. The callback
                // gets progress out of 10000, where -1 makes the notification bar indeterminate,
                // plus an optional message.
                val result = FileScanner.instance.scan(fs, !deepScan, deepScan, true, selectedIndices, filters) { progress: Int, message: String? ->
                    try {
                        // remaining is in milliseconds, with -1 meaning unknown. For example,
                        // 95000 ms is formatted as 95 seconds.
                        val eta = if (scanProgress.remaining != -1L) {
                            DateUtils.formatElapsedTime(scanProgress.remaining / 1000L)
                        } else {
                            getString(R.string.calculating)
                        }
                        if (message != null) {
                            scanProgress.setTitle(progress, message, true)
                        } else {
                            scanProgress.setTitle(progress, R.string.message_processing, true)
                        }

                        // The title is set on every callback. Only the text, the progress and the
                        // posting below are throttled.
                        if (fileSystem?.isPaused() ?: false) {
                            notificationBuilder.setContentTitle(getString(R.string.scan_paused))
                        } else {
                            notificationBuilder.setContentTitle(message)
                        }

                        // notification updates are throttled to one per second
                        val thisUpdate = SystemClock.elapsedRealtime()
                        if (thisUpdate - lastUpdate > 1000) {
                            notificationBuilder.setContentText(getString(R.string.notify_scan, FileScanner.instance.foundFiles().size, eta))
                            notificationBuilder.setProgress(10000, progress, progress == -1)
                            if (showResumeNotification) {
                                notificationManager.notify(2, notificationBuilder.build())
                            }
                            lastUpdate = thisUpdate
                        }
                    } catch (t: Throwable) {
                        logWarn("onMessage()", t)
                    }
                }

                if (Logger.debugEnabled) logDebug("Completed scan: result: ${result.success}", null)
                result
            } finally {
                if (Logger.debugEnabled) logDebug("Releasing locks...", null)
                runUI {
                    try {
                        progress.removeView(scanProgress.view)
                    } catch (e: Exception) {
                        Logger.e("safeCall", e)
                    }
                }
                wakeLock?.release()
                runUI {
                    notificationBuilder.setContentTitle(getString(R.string.scan_complete))
                    notificationBuilder.setContentText(getString(R.string.notify_scan_no_eta, FileScanner.instance.foundFiles().size))
                    // Rewrites the shared action to open the results; the notify call below posts
                    // it only if the user is away.
                    showResultsAction()
                    if (showResumeNotification) {
                        notificationManager.notify(2, notificationBuilder.build())
                    }
                }
                if (Logger.debugEnabled) logDebug("Completed.", null)
            }
        }
    }

    /**
     * Aborts a running scan, closes the file system and releases a held wake lock. Exceptions are
     * dropped, so super.onDestroy always runs.
     */
    override fun onDestroy() {
        try {
            if (scanning)
                abortScan()

            fileSystem?.close()
        } catch (e: Exception) {
        }

        try {
            fileSystem?.close()
            if (wakeLock?.isHeld ?: false) wakeLock?.release()
        } catch (e: Exception) {
        }

        try {
            if (wakeLock?.isHeld ?: false) wakeLock?.release()
        } catch (e: Exception) {
        }

        super.onDestroy()
    }

    @Throws(RemoteException::class)
    override fun onEvent(event: String, args: Array<Any>?) {
        super.onEvent(event, args)
        when (event) {
            "ADS_RE_ENABLE_EVENT" -> {
                invalidateOptionsMenu()
                canScanInBackground = Prefs.isPurchased()
            }
            UndeleteService.ACTION_RESUME -> {
                if (fileSystem?.isPaused() ?: false) {
                    fileSystem?.resumeScan()
                    showPauseAction()
                    scanProgress.resume()
                    canScanInBackground = true
                }
            }
            UndeleteService.ACTION_PAUSE -> {
                if (fileSystem?.isPaused() == false) {
                    fileSystem?.pauseScan()
                    showResumeAction()
                    scanProgress.pause()
                }
            }
        }
    }

    /**
     * Saves the chosen index and the descending choice in Prefs, then sends eventSortChanged.
     */
    private fun showSortDialog() {
        choiceDialog {
            titleRes(R.string.title_sort)
            items(R.string.sort_item_by_scan, R.string.sort_item_by_size, R.string.sort_item_by_type)
            selectedIndex = Prefs.getSortOrder()
            checkBoxPromptRes(R.string.descending, R.string.ascending) { descending, _ ->
                Prefs.setSortOrder(selectedIndex)
                Prefs.setSortDescending(descending)
                Events.send(eventSortChanged)
            }
        }.show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.scan_activity, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.let {
            // The purchase item is hidden once a purchase is recorded.
            it.findItem(R.id.menu_item_purchase)?.isVisible = !Prefs.isPurchased()
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menu_item_purchase -> Prefs.purchase(R.string.managedItemFull)
            R.id.menu_item_about -> startActivity(AboutActivity::class.java.toIntent())
            R.id.menu_item_sort -> showSortDialog()
            // Any filters dialog already shown is removed in the same transaction before the new
            // one is shown, so only one is open. Its arguments carry the shred and generic scan
            // options.
            R.id.menu_item_filters -> {
                supportFragmentManager?.beginTransaction()?.let { ft ->
                    val prev = supportFragmentManager?.findFragmentByTag(FiltersFragment.TAG)
                    prev?.let { it ->
                        ft.remove(it)
                    }
                    ft.addToBackStack(null)

                    val filters = FiltersFragment()
                    val args = Bundle()
                    args.putBoolean(extraShredFiles, shredFiles)
                    args.putBoolean(extraGenericScan, genericScan)
                    filters.arguments = args
                    filters.show(ft, FiltersFragment.TAG)
                }
                return true
            }
            R.id.menu_item_tips -> {
                val dialog = alertDialog {
                    cancelable(true)
                    titleRes(R.string.helpScanInterfaceTitle)
                    messageRes(R.string.helpScanInterfaceScreen)
                    neutralButton(R.string.close)
                }
                dialog.setCanceledOnTouchOutside(true)
                dialog.show()
            }
            // Sends a log report tagged BETA_DEBUG_REPORT.
            R.id.menu_item_send_logs -> Logger.sendReport(this, "BETA_DEBUG_REPORT")
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }


    /**
     * Purchased users resume through the service. Others get an activity intent carrying
     * ACTION_RESUME, which onNewIntent turns into the purchase dialog.
     */
    private fun showResumeAction() {
        notifyAction.icon = Tiny.resId("R.drawable.ic_action_av_play")
        notifyAction.actionIntent = if (Prefs.isPurchased()) {
            UndeleteService::class.java.toIntent(UndeleteService.ACTION_RESUME).asServicePendingIntent()
        } else {
            ScanActivity::class.java.toIntent(UndeleteService.ACTION_RESUME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .asActivityPendingIntent(context = this)
        }
        notifyAction.title = getString(R.string.resume_in_background)
        notificationBuilder.setContentTitle(getString(R.string.scan_paused))
        if (showResumeNotification) {
            notificationManager.notify(2, notificationBuilder.build())
        }
    }

    /**
     * Switches the shared action to pausing through the service and titles the notification as
     * scanning. It posts only while the user is away.
     */
    private fun showPauseAction() {
        notifyAction.icon = Tiny.resId("R.drawable.ic_action_av_pause")
        notifyAction.actionIntent = UndeleteService::class.java.toIntent(UndeleteService.ACTION_PAUSE).asServicePendingIntent()
        notifyAction.title = getString(R.string.pause_scan)
        notificationBuilder.setContentTitle(getString(R.string.message_scanning_for_files))
        if (showResumeNotification) {
            notificationManager.notify(2, notificationBuilder.build())
        }
    }

    /**
     * Does not post anything itself; the finally block in startScan posts after calling it. An
     * icon of 0 leaves the action without an icon.
     */
    private fun showResultsAction() {
        notifyAction.icon = 0
        notifyAction.actionIntent = notifyIntent
        notifyAction.title = getString(R.string.show_results)
    }

    /** Iterator that can hand back one element pushed onto it before continuing with the wrapped one. */
    class PushbackIterator<T>(private val wrapped: Iterator<T>) : Iterator<T> {
        /**
         * Holds at most one element, so a second pushBack before next replaces the first. For
         * wrapped [a, b], next gives a; after pushBack(a), next gives a again and then b. A null
         * item can't be held, because null means empty.
         */
        private var pushed: T? = null

        override fun hasNext(): Boolean = pushed != null || wrapped.hasNext()

        override fun next(): T {
            val item = pushed
            if (item != null) {
                pushed = null
                return item
            }
            return wrapped.next()
        }

        /**
         * Returns this so a push can be chained with next().
         */
        fun pushBack(item: T): PushbackIterator<T> {
            pushed = item
            return this
        }
    }

}
