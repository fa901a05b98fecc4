/*
 * Shows a browsable list of storage volumes and folders, and returns a chosen readable file to the
 * caller as a serialized FileHandle. Listing runs off the main thread: loader tasks handed to
 * TaskScheduler call loadRootList or updateFileList. These rebuild currentFiles under dataLock,
 * then post a copy of the list, the title, the placeholder text and the scroll restore to the main
 * looper through uiHandler. Opening a folder pushes the previous directory and scroll onto
 * backStack, and onBackPressed pops it and reloads; a null directory means the storage root view.
 * A receiver registered between onResume and onPause reloads the current view after media
 * broadcasts, and the directory, scroll and back stack survive recreation through the instance
 * state bundle.
 */
package im.twogo.godroid.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bb.BackStackEntry;
import bb.FileEntry;

import app.resources.AttrIds;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import reporting.ErrorReporter;

import app.db.AlertAction;
import app.db.ViewUtils;
import app.db.TaskScheduler;
import app.db.ThemeUtils;

import utils.file.FileHandle;

import views.ExceptionCatchingListView;


public class FileExplorerActivity extends GoActivity {

    private static final String LOG_TAG = "FileExplorerActivity";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; EXTRA_DIRECTORY holds
     * null while the root list is shown.
     */
    private static final String EXTRA_DIRECTORY = "extra_directory";
    private static final String EXTRA_LIST_SCROLL_POS = "extra_list_scroll_pos";
    private static final String EXTRA_LIST_OFFSET = "extra_list_offset";
    private static final String EXTRA_BACKSTACK = "extra_backstack";
    /**
     * Each storage broadcast schedules its own reload this many milliseconds later; nothing
     * removes earlier posts, so a burst of N broadcasts causes N reloads.
     */
    private static final int MOUNT_EVENT_POST_DELAY_MILLIS = 1000;

    /**
     * Held by both loaders and by onBackPressed and the item lookup, so a load and a back press do
     * not interleave their changes to currentDirectory, currentFiles and backStack.
     */
    private final Object dataLock = new Object();
    /**
     * Every view change made by a loader thread goes through this handler, because views may only
     * be touched on the main thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final StorageEventReceiver receiver = new StorageEventReceiver();
    /**
     * Scratch value reused by every resolveAttribute call; its data is copied into a FileEntry
     * right away, and both users run under dataLock.
     */
    private final TypedValue outValue = new TypedValue();

    private TextView placeholder;
    private ExceptionCatchingListView fileListView;
    private FileListAdapter listAdapter;
    /**
     * The last entry is the directory shown before the most recent folder click, with its scroll;
     * an entry with a null directory stands for the root list.
     */
    private LinkedList<BackStackEntry> backStack;
    /**
     * Entries of the view being shown, cleared and refilled in place by each load; the adapter
     * only ever receives copies of it.
     */
    private List<FileEntry> currentFiles;
    /**
     * Null while the root list is shown; onBackPressed and the receiver use this to choose between
     * the root loader and a directory loader.
     */
    private File currentDirectory;

    public class StorageEventReceiver extends BroadcastReceiver {

        private StorageEventReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            new StringBuilder().append("onReceive() called for action: ").append(intent.getAction());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // currentDirectory is read when the delayed runnable runs, not when the
                    // broadcast arrives, so a navigation made during the delay is the one
                    // reloaded.
                    if (FileExplorerActivity.this.currentDirectory == null) {
                        TaskScheduler.getInstance().execute(new RootListLoaderThread());
                    } else {
                        TaskScheduler.getInstance().execute(new FileListLoaderThread(FileExplorerActivity.this.currentDirectory));
                    }
                }
            };
            uiHandler.postDelayed(runnable, MOUNT_EVENT_POST_DELAY_MILLIS);
        }
    }

    /**
     * Handed to TaskScheduler.execute; the no-argument form passes -1 for both scroll values,
     * which setSelectionFromTop clamps to 0, so the list opens at the top.
     */
    public class RootListLoaderThread extends Thread {

        public final int scrollPosition;
        public final int scrollOffset;

        public RootListLoaderThread() {
            this(-1, -1);
        }

        public RootListLoaderThread(int scrollPosition, int scrollOffset) {
            this.scrollPosition = scrollPosition;
            this.scrollOffset = scrollOffset;
        }

        @Override
        public void run() {
            loadRootList(scrollPosition, scrollOffset);
        }
    }

    /**
     * Same pattern as RootListLoaderThread, for one directory; the scroll values are used only
     * after the list has been set.
     */
    public class FileListLoaderThread extends Thread {

        public final File directory;

        public int scrollPosition;

        public int scrollOffset;

        public FileListLoaderThread(File directory) {
            this(directory, -1, -1);
        }

        public FileListLoaderThread(File directory, int scrollPosition, int scrollOffset) {
            this.directory = directory;
            this.scrollPosition = scrollPosition;
            this.scrollOffset = scrollOffset;
        }

        @Override
        public void run() {
            updateFileList(directory, scrollPosition, scrollOffset);
        }
    }

    @SuppressLint("NewApi")
    public void loadRootList(final int scrollPosition, final int scrollOffset) {
        // Runs on a TaskScheduler thread. All reads and writes of currentDirectory, currentFiles
        // and the shared outValue happen under dataLock, and the adapter only ever gets a copy of
        // the list (see the copy before the UI post).
        synchronized (dataLock) {
            // The title is queued before the list data, and both go through the same main-thread
            // queue, so they are applied in posting order.
            setActionBarTitle(getString(StringResources.storage_mounted));
            // Null marks the root view, so a back press finishes the activity and a media
            // broadcast reloads the root.
            currentDirectory = null;
            currentFiles.clear();
            String externalStorageState = Environment.getExternalStorageState();
            if (externalStorageState.equals(Environment.MEDIA_MOUNTED) || externalStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                int attr;
                String title;
                // A removable primary volume is labelled as the SD card with the external icon;
                // otherwise it is labelled as internal storage with the internal icon.
                if (Environment.isExternalStorageRemovable()) {
                    title = getString(StringResources.storage_sd_card);
                    attr = AttrIds.fileExplorerExternalStorage;
                } else {
                    title = getString(StringResources.storage_internal);
                    attr = AttrIds.fileExplorerInternalStorage;
                }
                // With resolveRefs false, outValue.data keeps the attribute's own value without
                // following references; that value is passed to FileEntry as the icon.
                getTheme().resolveAttribute(attr, outValue, false);
                File storageDirectory = Environment.getExternalStorageDirectory();
                // If a size query throws, whichever size was not yet read stays 0; the entry is
                // still added and the exception is only reported.
                long freeSpace = 0;
                long totalSpace = 0;
                try {
                    totalSpace = ViewUtils.getTotalSpace(storageDirectory.getPath());
                    freeSpace = ViewUtils.getAvailableStorageBytes(storageDirectory.getPath());
                } catch (IOException exception) {
                    ErrorReporter.getInstance().logException(exception);
                }
                FileEntry storageEntry = new FileEntry(storageDirectory, title,
                        getString(StringResources.external_storage_description, ViewUtils.formatFileSize(totalSpace), ViewUtils.formatFileSize(freeSpace)), "",
                        outValue.data);
                currentFiles.add(storageEntry);

                // list the view-able storages
                Set<String> mountPoints = new HashSet<>();
                BufferedReader procMountsReader = null;
                try {
                    procMountsReader = new BufferedReader(new FileReader("/proc/mounts"));
                    String line;
                    while ((line = procMountsReader.readLine()) != null) {
                        // check for vfat or /mnt mount points
                        if (line.contains("vfat") || line.contains("/mnt")) {
                            // Each /proc/mounts line is space-separated as device, mount point,
                            // type, options; for a line like "/dev/block/vold/x /mnt/ext vfat rw 0
                            // 0", field 1 is "/mnt/ext".
                            String mountPoint = line.split(" ")[1];
                            if (mountPoints.contains(mountPoint)) {
                                continue;
                            }
                            // Only vold-managed block devices qualify; secure, asec, obb,
                            // device-mapper and tmpfs mounts are left out.
                            if (line.contains("/dev/block/vold") && !line.contains("/mnt/secure")
                                    && !line.contains("/mnt/asec") && !line.contains("/mnt/obb")
                                    && !line.contains("/dev/mapper") && !line.contains("tmpfs")) {
                                File mountedStorage = new File(mountPoint);
                                // Only readable mount points go into mountPoints, so an unreadable
                                // one is checked again if it shows up on a later line.
                                if (mountedStorage.canRead()) {
                                    mountPoints.add(mountPoint);
                                    getTheme().resolveAttribute(AttrIds.fileExplorerExternalStorage, outValue, false);
                                    // The size queries here have no try of their own; an
                                    // IOException from them ends the whole scan at the outer
                                    // catch, and the entries found so far are kept.
                                    storageEntry = new FileEntry(mountedStorage, ViewUtils.getLastPathSegment(mountPoint),
                                            getString(StringResources.external_storage_description, ViewUtils.formatFileSize(ViewUtils.getTotalSpace(mountedStorage.getPath())),
                                                    ViewUtils.formatFileSize(ViewUtils.getAvailableStorageBytes(mountedStorage.getPath()))), "",
                                            outValue.data);
                                    // Skips a volume that is already in the list by FileEntry
                                    // equality, such as one matching the primary storage entry.
                                    if (!currentFiles.contains(storageEntry)) {
                                        currentFiles.add(storageEntry);
                                    }
                                }
                            }
                        }
                    }
                } catch (FileNotFoundException exception) {
                    ErrorReporter.getInstance().logException(exception);
                } catch (IOException exception) {
                    ErrorReporter.getInstance().logException(exception);
                } finally {
                    // The finally block closes the reader whether the scan ends normally or by
                    // exception; a failure while closing is ignored.
                    if (procMountsReader != null) {
                        try {
                            procMountsReader.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            } else if ("shared".equals(externalStorageState)) {
                setPlaceholderText(getString(StringResources.storage_usb_transfer));
            } else if (externalStorageState.equals("unmounted")) {
                setPlaceholderText(getString(StringResources.storage_not_mounted));
            } else {
                setPlaceholderText(getString(StringResources.storage_not_found));
            }
            // Copying means later clear() and add() calls on currentFiles by the next load cannot
            // change the list the adapter is drawing.
            final List<FileEntry> data = new ArrayList<FileEntry>(currentFiles);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listAdapter.setData(data);
                    // Posted from inside the UI runnable, after setData, so the scroll restore
                    // runs once the adapter already has the new rows.
                    setSelectionFromTop(scrollPosition, scrollOffset);
                }
            });
        }
    }

    /**
     * At the root, the press behaves as usual. With exactly one entry left, the root loader is
     * used and only the entry's scroll is read; the first folder click from the root pushes a null
     * directory. With more entries, the last one's directory is reloaded. Inside a directory with
     * an empty stack, the press does nothing.
     */
    @Override
    public void onBackPressed() {
        synchronized (dataLock) {
            if (currentDirectory == null) {
                super.onBackPressed();
            } else if (backStack.size() == 1) {
                BackStackEntry backStackEntry = backStack.removeLast();
                TaskScheduler.getInstance().execute(
                        new RootListLoaderThread(backStackEntry.getScrollPosition(),
                                backStackEntry.getScrollOffset()));
            } else if (!backStack.isEmpty()) {
                BackStackEntry backStackEntry = backStack.removeLast();
                TaskScheduler.getInstance().execute(
                        new FileListLoaderThread(backStackEntry.getDirectory(),
                                backStackEntry.getScrollPosition(),
                                backStackEntry.getScrollOffset()));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in effect when the window and
        // content view are created.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.file_explorer_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        fileListView = (ExceptionCatchingListView) findViewById(ViewIds.file_list);
        fileListView.setLogTag(LOG_TAG);
        placeholder = (TextView) findViewById(ViewIds.directory_empty_view);
        currentFiles = new ArrayList<FileEntry>();
        backStack = new LinkedList<BackStackEntry>();
        listAdapter = new FileListAdapter(this);
        // The placeholder is shown whenever the adapter is empty, so the messages set by the
        // loaders appear only when nothing is listed.
        fileListView.setEmptyView(placeholder);
        fileListView.setAdapter(listAdapter);

        // determine what to do, when a file or folder is selected
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileEntry selectedFileEntry;
                synchronized (dataLock) {
                    // Under the lock because the adapter's list is swapped by posted runnables;
                    // getItem returns null past the end, which the next check handles.
                    selectedFileEntry = listAdapter.getItem(position);
                }
                if (selectedFileEntry == null) {
                    return;
                }
                if (selectedFileEntry.getFile().isDirectory()) {
                    if (!selectedFileEntry.getFile().canRead()) {
                        showErrorDialog(getString(StringResources.general_error),
                                getString(StringResources.store_access_denied));
                    } else {
                        // The directory being left, null at the root, is saved with its scroll so
                        // that onBackPressed can return to the same place.
                        File currentDirectory = FileExplorerActivity.this.currentDirectory;
                        int scrollPosition = fileListView.getFirstVisiblePosition();
                        // The top of the first visible row in pixels is negative when that row is
                        // partly scrolled off; setSelectionFromTop later clamps it to 0, so a
                        // restore aligns that row with the top.
                        int scrollOffset = fileListView.getChildAt(0).getTop();
                        BackStackEntry oldBackStackEntry = new BackStackEntry(currentDirectory,
                                scrollPosition, scrollOffset);
                        backStack.add(oldBackStackEntry);
                        TaskScheduler.getInstance().execute(new FileListLoaderThread(selectedFileEntry.getFile()));
                    }
                } else {
                    if (!selectedFileEntry.getFile().canRead()) {
                        showErrorDialog(getString(StringResources.general_error),
                                getString(StringResources.store_access_denied));
                    } else if (selectedFileEntry.getFile().length() > 26214400L) {
                        // files larger than 25 MB are rejected
                        showErrorDialog(getString(StringResources.general_error),
                                getString(StringResources.storage_file_too_large,
                                        ViewUtils.formatFileSize(26214400L)));
                    } else if (selectedFileEntry.getFile().length() > 0) {
                        String path = selectedFileEntry.getFile().getPath();
                        // A file the handle cannot find finishes with RESULT_FIRST_USER and no
                        // data. Otherwise a new handle for the same path is returned, as JSON,
                        // under "extra_result_file_handle".
                        if (!new FileHandle(path).existsJvm(getContentResolver()).blockingGet()) {
                            setResult(RESULT_FIRST_USER);
                        } else {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("extra_result_file_handle",
                                    new FileHandle(selectedFileEntry.getFile().getPath()).toJson());
                            setResult(RESULT_OK, returnIntent);
                        }
                        // Reached after either setResult branch, so the caller always gets a
                        // result code when a non-empty readable file is picked.
                        finish();
                    }
                }
            }
        });

        // on first start, scan the filesystem
        if (savedInstanceState == null) {
            TaskScheduler.getInstance().execute(new RootListLoaderThread());
        } else {
            // Restores what onSaveInstanceState stored; missing scroll ints default to -1, which
            // the loaders turn into position 0 and offset 0.
            File directory = (File) savedInstanceState.getSerializable(EXTRA_DIRECTORY);
            int scrollPosition = savedInstanceState.getInt(EXTRA_LIST_SCROLL_POS, -1);
            int scrollOffset = savedInstanceState.getInt(EXTRA_LIST_OFFSET, -1);
            if (directory == null) {
                TaskScheduler.getInstance().execute(new RootListLoaderThread(scrollPosition, scrollOffset));
            } else {
                TaskScheduler.getInstance().execute(new FileListLoaderThread(directory, scrollPosition, scrollOffset));
            }
            // The saved back stack replaces the empty one created above.
            backStack = (LinkedList<BackStackEntry>) savedInstanceState
                    .getSerializable(EXTRA_BACKSTACK);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registration happens in onResume, so each unregister here matches a register made while
        // the activity was resumed.
        unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_CHECKING);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_NOFS);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry the volume's file: URI as data; an IntentFilter with actions but
        // no data scheme would not match intents that carry data.
        filter.addDataScheme("file");
        registerReceiver(receiver, filter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_DIRECTORY, currentDirectory);
        if (fileListView != null) {
            // Scroll is saved only when the last row is not visible. With 10 rows and row 9
            // visible, nothing is stored and onCreate reads -1. An empty list gives a last
            // position of -1, which equals count minus one, so getChildAt(0) is not reached.
            if (fileListView.getLastVisiblePosition() != fileListView.getCount() - 1) {
                outState.putInt(EXTRA_LIST_SCROLL_POS, fileListView.getFirstVisiblePosition());
                outState.putInt(EXTRA_LIST_OFFSET, fileListView.getChildAt(0).getTop());
            }
        }
        if (backStack != null) {
            // The whole stack, including null-directory entries for the root, is serialized so
            // that back navigation still works after recreation.
            outState.putSerializable(EXTRA_BACKSTACK, backStack);
        }
    }

    /*
     * responsible for loading the contents of the current folder.
     */
    public void updateFileList(final File directory, final int scrollPosition,
                               final int scrollOffset) {
        // One of three outcomes: an unreadable directory on unmounted primary storage; any other
        // unreadable directory, which resets the view; or a readable one, which is listed,
        // filtered and sorted.
        synchronized (dataLock) {
            new StringBuilder().append("Updating file list: ").append(directory.getPath());
            if (!directory.canRead()) {
                if (directory.getAbsolutePath().startsWith(
                        Environment.getExternalStorageDirectory().toString())
                        && !Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)
                        && !Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED_READ_ONLY)) {
                    // Keeping this directory current lets StorageEventReceiver reload it when the
                    // storage comes back, instead of jumping to the root.
                    currentDirectory = directory;
                    setActionBarTitle(directory.getName());
                    currentFiles.clear();
                    String externalStorageState = Environment.getExternalStorageState();
                    if ("shared".equals(externalStorageState)) {
                        setPlaceholderText(getString(StringResources.storage_usb_transfer));
                    } else if (externalStorageState.equals("unmounted")) {
                        setPlaceholderText(getString(StringResources.storage_not_mounted));
                    } else {
                        setPlaceholderText(getString(StringResources.storage_not_found));
                    }
                    final List<FileEntry> filesCopy = new ArrayList<FileEntry>(currentFiles);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter.setData(filesCopy);
                        }
                    });
                } else {
                    // With currentDirectory null and the stack cleared, the next back press
                    // finishes the activity.
                    currentDirectory = null;
                    backStack.clear();
                    currentFiles.clear();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter.setData(new ArrayList<FileEntry>());
                        }
                    });
                    setPlaceholderText(getString(StringResources.storage_cannot_read));
                }
            } else {
                // listFiles returns null on an I/O error or when the path is not a directory.
                File[] resultFiles = directory.listFiles();
                // Set before the result check, because the placeholder shows only when the
                // filtered list ends up empty.
                setPlaceholderText(getString(StringResources.storage_empty_folder));
                // On null, only the error dialog is posted; currentDirectory, currentFiles and the
                // adapter keep the previous listing.
                if (resultFiles == null) {
                    showErrorDialog(getString(StringResources.general_error),
                            getString(StringResources.storage_unknown_error));
                } else {
                    currentDirectory = directory;
                    setActionBarTitle(directory.getName());
                    currentFiles.clear();
                    for (File file : resultFiles) {
                        // Names starting with a dot and unreadable entries are left out.
                        if (file.getName().startsWith(".") || !file.canRead()) {
                            continue;
                        }
                        // skip empty directories
                        if (file.listFiles() != null && file.listFiles().length == 0) {
                            continue;
                        }
                        String previewPath = "";
                        String title = file.getName();
                        // The generic file icon is the default; folders and video or audio files
                        // replace it, and other types keep it.
                        int attr = AttrIds.chatShareFileIcon;
                        if (file.isDirectory()) {
                            attr = AttrIds.fileExplorerFolder;
                        } else {
                            String type = ViewUtils.getMimeType(file.getName());
                            if (ViewUtils.isMediaType(type)) {
                                if (type.startsWith("image")) {
                                    // Images carry no theme icon; their absolute path is passed as
                                    // previewPath instead.
                                    attr = 0;
                                    previewPath = file.getAbsolutePath();
                                } else if (type.startsWith("video")) {
                                    attr = AttrIds.chatShareVideoIcon;
                                } else if (type.startsWith("audio")) {
                                    attr = AttrIds.chatShareAudioIcon;
                                }
                            }
                        }
                        getTheme().resolveAttribute(attr, outValue, false);
                        currentFiles.add(new FileEntry(file,
                                title,
                                file.isDirectory() ? "" : ViewUtils.formatFileSize(file.length()),
                                previewPath,
                                outValue.data));
                    }
                    // Sorted by FileEntry's natural ordering before the copy, so the adapter and
                    // currentFiles list entries in the same order.
                    Collections.sort(currentFiles);
                    final List<FileEntry> filesCopy = new ArrayList<FileEntry>(currentFiles);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter.setData(filesCopy);
                            setSelectionFromTop(scrollPosition, scrollOffset);
                        }
                    });
                }
            }
        }
    }

    /**
     * Can be called from loader threads, because the title change is only queued on the main
     * looper.
     */
    public void setActionBarTitle(final String title) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                setTitle(title);
            }
        });
    }

    /**
     * Queued like the title; the text changes even while the list has rows, but it is only visible
     * when the list is empty.
     */
    public void setPlaceholderText(final String text) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                placeholder.setText(text);
            }
        });
    }

    /**
     * Negative values, used to mean no saved position, become 0; for example (-1, -1) becomes
     * position 0 with offset 0, the top of the list.
     */
    public void setSelectionFromTop(final int scrollPosition, final int scrollOffset) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                fileListView.setSelectionFromTop(Math.max(scrollPosition, 0),
                        Math.max(scrollOffset, 0));
            }
        });
    }

    /**
     * Queued on the main looper because AlertAction works on the activity, and loader threads
     * report errors through this method.
     */
    public void showErrorDialog(final String title, final String message) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                new AlertAction(title, message).perform(FileExplorerActivity.this);
            }
        });
    }

    /**
     * Holds whatever list reference setData last received and replaces it whole; all reads happen
     * on the main thread through the adapter callbacks.
     */
    public static class FileListAdapter extends BaseAdapter {

        private final LayoutInflater layoutInflater;

        private List<FileEntry> data = new ArrayList<FileEntry>();

        public FileListAdapter(Context context) {
            layoutInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void clear() {
            // Empties the list the adapter holds, which is a copy made by a loader, so
            // currentFiles is not affected.
            data.clear();
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A position past the end of the data gives a null view instead of throwing.
            return position < data.size() ? data.get(position).getView(convertView, layoutInflater, parent) : null;
        }

        public void setData(List<FileEntry> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public FileEntry getItem(int position) {
            return position < data.size() ? data.get(position) : null;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so the same id can mean a different entry after a reload.
            return position;
        }
    }
}
