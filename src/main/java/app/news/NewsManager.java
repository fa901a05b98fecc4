package app.news;

import app.auth.ConnectionManager;
import app.command.ServerRequests;
import app.db.AppPrefs;
import app.db.TaskScheduler;
import app.resources.StringIds;

import text.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

public class NewsManager implements ConnectionManager.StateListener {
    private static final NewsManager INSTANCE = new NewsManager();
    private final List<NewsItem> items = new LinkedList<>();
    private NewsCallback callback;
    private ScheduledFuture<?> clearTask;
    private volatile boolean hasPendingUpdate;
    private volatile boolean loaded;
    private int unreadCount;

    public interface NewsCallback {
        void hideUnreadNewsNotification();

        void onNewsItemReceived(NewsItem newsItem);

        void onNewsItemsListReady(List<NewsItem> list);

        void showUnreadNewsNotification(String text);
    }

    public class ExpireTask implements Runnable {
        public ExpireTask(Object expireTaskAccessMarker) {
            this();
        }

        private ExpireTask() {
        }

        @Override // java.lang.Runnable
        public void run() {
            synchronized (NewsManager.this) {
                // Drops the loaded news again one minute later
                NewsManager.this.clearTask = TaskScheduler.getInstance().schedule(new Runnable() {
                    @Override
                    public void run() {
                        NewsManager.this.loaded = false;
                        synchronized (this) {
                            NewsManager.this.items.clear();
                        }
                        NewsCallback callback = NewsManager.this.getCallback();
                        if (callback != null) {
                            callback.hideUnreadNewsNotification();
                        }
                    }
                }, 60000);
            }
        }
    }

    public static NewsManager getInstance() {
        return INSTANCE;
    }

    private NewsCallback getCallback() {
        NewsCallback newsCallback;
        synchronized (this) {
            newsCallback = this.callback;
        }
        return newsCallback;
    }

    private static String formatUnreadTitle(int count) {
        return Strings.getQuantityString(StringIds.news_notification, count, Integer.valueOf(count));
    }

    private List<NewsItem> copyItems() {
        List<NewsItem> clone = new ArrayList<>();
        synchronized (this) {
            for (NewsItem item : this.items) {
                clone.add(item.copy());
            }
        }
        return clone;
    }

    private NewsManager() {
        ConnectionManager.getInstance().addStateListener(this);
        if (ConnectionManager.getInstance().getLoginState() == ConnectionManager.LoginState.LOGGED_IN) {
            ServerRequests.sendNewInfoUpdate(new ExpireTask(null), null);
        }
    }

    @Override // app.auth.ConnectionManager.StateListener
    public void onLoginStateChanged(ConnectionManager.ConnectionState state, ConnectionManager.LoginState loginState) {
        switch (loginState) {
            case PRE_LOGIN:
            case SIGNUP:
            case LOGGED_OUT:
            case AUTO_LOGIN:
            case LOGGING_IN:
                this.loaded = false;
                synchronized (this) {
                    this.items.clear();
                }
                NewsCallback callback = getCallback();
                if (callback != null) {
                    callback.hideUnreadNewsNotification();
                    return;
                }
                return;
            case LOGGED_IN:
                ServerRequests.sendNewInfoUpdate(new ExpireTask(null), null);
                return;
            default:
                return;
        }
    }

    public void removeCallback(NewsCallback newsCallback) {
        synchronized (this) {
            this.callback = null;
        }
    }

    public void detachCallback(NewsCallback newsCallback) {
        synchronized (this) {
            this.callback = null;
        }
    }

    @Override // app.auth.ConnectionManager.StateListener
    public void onConnectionStateChanged(ConnectionManager.ConnectionState state, ConnectionManager.LoginState loginState) {
    }

    public void markRead(int newsId) {
        synchronized (this) {
            Iterator<NewsItem> it = this.items.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                NewsItem entry = it.next();
                if (entry.getId() == newsId && !entry.isRead()) {
                    entry.setRead(true);
                    this.unreadCount--;
                    break;
                }
            }
        }
    }

    public void updateItem(long newsId, String subtitle, String title, String description) {
        NewsItem updatedItem = null;
        synchronized (this) {
            Iterator<NewsItem> it = this.items.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                NewsItem item = it.next();
                if (((long) item.getId()) == newsId) {
                    item.setTitle(title);
                    item.setDescription(description);
                    item.setSubtitle(subtitle);
                    updatedItem = item;
                    break;
                }
            }
        }
        NewsCallback newsCallback = getCallback();
        if (newsCallback != null && updatedItem != null) {
            newsCallback.onNewsItemReceived(updatedItem);
        }
    }

    public void refresh() {
        boolean newestUnseen;
        boolean showNotification = false;
        int lastSeenNewsId = AppPrefs.getIntPref("last_seen_news_id", 0);
        if (this.items.size() <= 0 || this.items.get(0).getId() <= lastSeenNewsId || this.items.get(0).isRead()) {
            newestUnseen = false;
        } else {
            newestUnseen = true;
        }
        String notificationText = null;
        synchronized (this) {
            this.loaded = true;
            this.hasPendingUpdate = false;
            if ((this.unreadCount > 0) && newestUnseen && this.loaded) {
                showNotification = true;
                notificationText = formatUnreadTitle(this.unreadCount);
            }
        }
        this.items.size();
        NewsCallback newsCallback = getCallback();
        if (newsCallback != null) {
            if (showNotification) {
                newsCallback.showUnreadNewsNotification(notificationText);
            } else {
                newsCallback.hideUnreadNewsNotification();
            }
            this.items.size();
            newsCallback.onNewsItemsListReady(copyItems());
        }
    }

    public void beginUpdate() {
        synchronized (this) {
            this.hasPendingUpdate = true;
            this.unreadCount = 0;
            this.items.clear();
        }
    }

    public void addItem(NewsItem item) {
        item.getId();
        item.getTitle();
        synchronized (this) {
            this.hasPendingUpdate = true;
            if (!item.isRead()) {
                this.unreadCount++;
            }
            this.items.add(item);
        }
    }

    public void reset() {
        synchronized (this) {
            Future<?> task = this.clearTask;
            if (task == null || task.isDone()) {
                return;
            }
            this.clearTask.cancel(true);
            this.clearTask = null;
        }
        this.loaded = false;
        synchronized (this) {
            this.items.clear();
        }
        ServerRequests.sendNewImageRequest();
    }

    public void markSeen(NewsItem item) {
        AppPrefs.setIntPref("last_seen_news_id", item.getId());
        NewsCallback callback = getCallback();
        if (callback != null) {
            callback.hideUnreadNewsNotification();
        }
    }

    public void registerCallback(NewsCallback newsCallback) {
        synchronized (this) {
            this.callback = newsCallback;
        }
        this.items.size();
        if (this.loaded) {
            this.items.size();
            newsCallback.onNewsItemsListReady(copyItems());
            return;
        }
        if (!this.hasPendingUpdate) {
            ServerRequests.sendNewImageRequest();
        }
    }

    public void attachCallback(NewsCallback newsCallback) {
        boolean newestUnseen;
        boolean showNotification = false;
        int lastSeenNewsId = AppPrefs.getIntPref("last_seen_news_id", 0);
        if (this.items.size() <= 0 || this.items.get(0).getId() <= lastSeenNewsId || this.items.get(0).isRead()) {
            newestUnseen = false;
        } else {
            newestUnseen = true;
        }
        String notificationText = null;
        synchronized (this) {
            this.callback = newsCallback;
            if ((this.unreadCount > 0) && newestUnseen && this.loaded) {
                showNotification = true;
                notificationText = formatUnreadTitle(this.unreadCount);
            }
        }
        if (showNotification) {
            newsCallback.showUnreadNewsNotification(notificationText);
            return;
        }
        newsCallback.hideUnreadNewsNotification();
    }

    public void cancelNotification(int id) {
        ServerRequests.sendNewImageGroup(id);
    }
}
