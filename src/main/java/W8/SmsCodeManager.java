package W8;

import app.contacts.InfoMessageQueue;

import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.ReplaySubject;
import io.reactivex.rxjava3.subjects.Subject;

import app.billing.Action;
import app.billing.ActionType;
import app.billing.Benefit;
import app.billing.Body;
import app.billing.SmsCodeRequest;

import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.StringResources;

import smspurchase.ManualPurchaseOption;
import smspurchase.SmsOption;
import smspurchase.SmsSendRequest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import app.command.CommandQueue;
import app.command.ServerRequests;

import app.auth.AccountState;
import app.auth.ConnectionManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import im.twogo.godroid.GoApp;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.rxjava3.core.Observable;

import app.db.AlertAction;
import app.db.SmsOptionIdGenerator;
import app.db.TaskScheduler;
import app.db.ThreadUtils;
import app.db.ViewUtils;

import app.icons.BillingIcon;
import app.icons.DrawableRef;
import text.Strings;

public class SmsCodeManager {

    public static boolean sendSmsFromActivity(Activity activity, String recipientNumber, String smsMessage) {

        final SmsOptionIdGenerator idGenerator = SmsOptionIdGenerator.getInstance();
        final int optionId = idGenerator.allocateId();

        final String completeMessage = smsMessage + " " + optionId;
        Uri smsUri = Uri.parse("smsto:" + recipientNumber);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
        intent.putExtra("sms_body", completeMessage);

        // First, get the default SMS app on the user's device.
        final String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(activity);

        // Then, if we get a default SMS app, we send the message directly through it.
        if(ViewUtils.hasLength(defaultSmsPackage)) {
            intent.setPackage(defaultSmsPackage);
        }

        if(ViewUtils.canResolveIntent(intent)) {

            ServerRequests.sendSmsPhoneOtpCode(optionId, 1, recipientNumber);
            activity.startActivity(intent);

            return true;
        }

        intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("vnd.android-dir/mms-sms");
        intent.putExtra("address", recipientNumber);
        intent.putExtra("sms_body", completeMessage);

        // Otherwise, fall back to the generic SMS view.
        if(ViewUtils.canResolveIntent(intent)) {

            ServerRequests.sendSmsPhoneOtpCode(optionId, 1, recipientNumber);
            activity.startActivity(intent);

            return true;
        }

        // In some cornercases we can't do anything to send SMSs, in which
        // case we need to indicate that we weren't able to send the requested
        // message.
        return false;
    }

    public static boolean sendSmsFromApp(String recipientNumber, String smsMessage) {

        final SmsOptionIdGenerator idGenerator = SmsOptionIdGenerator.getInstance();
        final int optionId = idGenerator.allocateId();

        final String completeMessage = smsMessage + " " + optionId;
        Uri smsUri = Uri.parse("smsto:" + recipientNumber);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
        intent.putExtra("sms_body", completeMessage);

        // First, get the default SMS app on the user's device.
        final String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(GoApp.getInstance());

        // Then, if we get a default SMS app, we send the message directly through it.
        if(ViewUtils.hasLength(defaultSmsPackage))
            intent.setPackage(defaultSmsPackage);

        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

        if(ViewUtils.canResolveIntent(intent)) {

            ServerRequests.sendSmsPhoneOtpCode(optionId, 1, recipientNumber);
            GoApp.getInstance().startActivity(intent);

            return true;
        }

        intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("vnd.android-dir/mms-sms");
        intent.putExtra("address", recipientNumber);
        intent.putExtra("sms_body", completeMessage);

        // Otherwise, fall back to the generic SMS view.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

        if(ViewUtils.canResolveIntent(intent)) {

            ServerRequests.sendSmsPhoneOtpCode(optionId, 1, recipientNumber);
            GoApp.getInstance().startActivity(intent);

            return true;
        }

        // In some cornercases we can't do anything to send SMSs, in which
        // case we need to indicate that we weren't able to send the requested
        // message.
        return false;
    }

    @Deprecated
    public interface SmsCodeListener {
        void onWaitingForSmsCodes();

        void onSmsCodesLoaded();

        void onSmsCodeReceived(SmsCode smsCode);

        void onSmsCodesNotSupported();
    }

    public abstract static class SmsCodeBatch {
        private final AtomicInteger sequence = new AtomicInteger(0);
        private final List<SmsOption> pendingOptions = new ArrayList<>();
        private volatile ScheduledFuture<?> flushTask;
        private volatile boolean closed = false;

        public static boolean isClosed(SmsCodeBatch batch) {
            return batch.closed;
        }

        public abstract void deliver(final List<SmsOption> options);

        private void flushShort() {
            if(closed)
                return;

            List<SmsOption> smsOptions;

            synchronized (pendingOptions) {
                smsOptions = new ArrayList<>(pendingOptions);
            }

            deliver(smsOptions);
        }

        private void flushLong() {
            if(closed)
                return;

            List<SmsOption> smsOptions;

            synchronized (pendingOptions) {
                smsOptions = new ArrayList<>(pendingOptions);
            }

            deliver(smsOptions);
        }


        public final void close() {
            if(closed)
                return;

            closed = true;

            final ScheduledFuture<?> flushTask = this.flushTask;

            if(flushTask != null && !flushTask.isDone() && !flushTask.isCancelled())
                flushTask.cancel(true);
        }

        public int nextSequence() {
            return sequence.getAndIncrement();
        }

        public final void addOption(final SmsOption smsOption) {
            if(closed || flushTask == null)
                return;

            ScheduledFuture<?> task = flushTask;

            if(!task.isDone() && !task.isCancelled())
                task.cancel(true);

            synchronized (pendingOptions) {
                pendingOptions.add(smsOption);
            }

            flushTask = TaskScheduler.getInstance().schedule(this::flushShort, 5000);
        }

        public final void start(){
            if(closed || flushTask != null)
                return;

            synchronized (pendingOptions) {
                pendingOptions.clear();
            }

            flushTask = TaskScheduler.getInstance().schedule(this::flushLong, 15000);
        }
    }

    private static final SmsCodeManager instance = new SmsCodeManager();

    private final List<SmsCodeListener> listeners = new ArrayList<>();
    private volatile long lastRequestTime = 0;
    private final Object lock = new Object();
    private final ReplaySubject stateRelay = ReplaySubject.createWithSize(1);
    private SmsCodeBatch pendingBatch;

    private final Subject dispatcher = PublishSubject.create().toSerialized();

    @SuppressLint("CheckResult")
    private SmsCodeManager() {
        dispatcher.subscribe(stateRelay);
        dispatcher.onNext(new SmsCodeState.LoadingState());

        ConnectionManager
                .getInstance()
                .getStateStream()
                .filter((state) -> {
                    AccountState accountState = (AccountState) state;
                    return accountState.isConnected() && (accountState.isLoggedIn() || accountState.isRegistered());
                })
                .observeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .subscribe((state) -> onAuthStateChanged((AccountState) state), (e) -> FirebaseCrashlytics.getInstance().recordException((Throwable) e));

        CommandQueue.getInstance().defaultHandler.addListener(this::handleCommand);
        getStateObservable().subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).doOnNext((state) -> notifyListeners((SmsCodeState) state)).subscribe();
    }

    private String getString(int stringId) {
        return Strings.getString(stringId);
    }

    private List<SmsCodeListener> snapshotListeners() {
        synchronized(lock) {
            return new ArrayList<>(listeners);
        }
    }

    private void onAuthStateChanged(AccountState state) {
        SmsCodeBatch batch;

        synchronized (lock) {
            lastRequestTime = 0;
            batch = pendingBatch;
            pendingBatch = null;
        }

        if (batch != null)
            batch.close();

        if(!stateRelay.hasValue())
            dispatcher.onNext(new SmsCodeState.ErrorState(new SmsCodeState.ConnectionError()));
    }

    private void handleCommand(String command, String[] args) {
        if("0L".equals(command)) {
            SmsCodeBatch batch = new LoadingSmsCodeBatch(this);

            batch.start();

            final SmsCodeBatch old;

            synchronized (lock) {
                old = pendingBatch;
                pendingBatch = batch;
            }

            if(old != null)
                old.close();
        } else if("CONA".equals(command)) {
            SmsCodeBatch batch;

            synchronized (lock) {
                batch = pendingBatch;
            }

            if(batch != null)
                batch.close();

            dispatcher.onNext(new SmsCodeState.ErrorState(new SmsCodeState.NotSupportedError()));
        } else if("COO".equals(command)) {
            SmsCodeBatch batch;

            synchronized (lock) {
                batch = pendingBatch;
            }

            if(batch == null || SmsCodeBatch.isClosed(batch))
                return;

            int id = batch.nextSequence();

            final String number = args[0];
            final String credits = args[1];
            final String smsText = args[2];
            final String cost = args[3];

            SmsCode smsCode = new SmsCode(
                    number,
                    credits,
                    smsText,
                    cost
            );

            final String smsCodeOptionTitle = Strings.format(
                    StringResources.sms_codes_get_credits_for_price,
                    smsCode.getCredits(),
                    smsCode.getCost()
            );

            final BillingIcon icon = new BillingIcon(AttrIds.goCreditsIcon);

            ManualPurchaseOption option = new ManualPurchaseOption(
                    id,
                    smsCodeOptionTitle,
                    smsCode,
                    icon
            );

            batch.addOption(option);
        }else if("VOO".equals(command)) {
            SmsCodeBatch batch;

            synchronized (lock) {
                batch = pendingBatch;
            }

            if(batch == null || SmsCodeBatch.isClosed(batch))
                return;

            int id = batch.nextSequence();

            final String payloadId = args[4];
            final String number = args[0];
            final String phoneNumber = args[1];
            final String smsText = args[2];
            final String price = args[3];

            final String heading = args[5];
            final String rawBenefits = args[6];

            // Benefits are separated by \u0002, the fields of each benefit by \u0003.
            String[] parts = rawBenefits.split(String.valueOf((char) 2));
            final List<Benefit> benefits = new LinkedList<>();

            for(String part : parts) {
                String[] params = part.split(String.valueOf((char) 3));
                String context = params[0];
                String content = params[1];

                benefits.add(
                        new Benefit(
                                context,
                                content
                        )
                );
            }

            final String footer = args[7];
            final String rawAction = args[8];

            parts = rawAction.split(String.valueOf((char) 2));

            final String actionTitle = parts[0];

            final String actionButtonTitle = parts[1];

            final ActionType actionType = ActionType.SMS;

            final boolean isEnabled = parts[3].contains("1");
            final String alreadyOwnedTitle = parts[4];

            final Body body = new Body(
                    heading,
                    benefits
            );

            final Action action = new Action(
                    actionTitle,
                    actionButtonTitle,
                    actionType,
                    isEnabled,
                    alreadyOwnedTitle
            );

            final SmsCodeRequest request = new SmsCodeRequest(
                    payloadId,
                    body,
                    footer,
                    action
            );

            final DrawableRef icon = new DrawableRef(DrawableIds.ic_vip_opaque_circular_4dp_insets);

            SmsSendRequest option = new SmsSendRequest(
                    id,
                    payloadId,
                    number,
                    phoneNumber,
                    smsText,
                    price,
                    request,
                    icon
            );

            batch.addOption(option);

        }
    }

    private void notifyListeners(SmsCodeState state) {
        if(state instanceof SmsCodeState.LoadingState) {
            for(SmsCodeListener listener : snapshotListeners()) {
                if(listener != null)
                    listener.onWaitingForSmsCodes();
            }
        }

        else if(state instanceof SmsCodeState.ErrorState) {
            Throwable cause = ((SmsCodeState.ErrorState) state).getCause();

            if(cause instanceof SmsCodeState.NotSupportedError) {
                for(SmsCodeListener listener : snapshotListeners()) {
                    if(listener != null)
                        listener.onSmsCodesNotSupported();
                }
            }

            else if(cause instanceof SmsCodeState.TimeoutError) {
                for(SmsCodeListener listener : snapshotListeners()) {
                    if(listener != null)
                        listener.onSmsCodesNotSupported();
                }
            }

            else {
                for(SmsCodeListener listener : snapshotListeners()) {
                    if(listener != null)
                        listener.onWaitingForSmsCodes();
                }
            }
        }

        else if(state instanceof SmsCodeState.SuccessState) {
            List<SmsOption> options = ((SmsCodeState.SuccessState) state).getOptions();

            for(SmsCodeListener listener : snapshotListeners()) {
                if(listener != null) {
                    for(final SmsOption option : options) {
                        if(option instanceof ManualPurchaseOption)
                            listener.onSmsCodeReceived(((ManualPurchaseOption) option).getSmsCode());
                    }

                    listener.onSmsCodesLoaded();
                }
            }
        }
    }

    private void reportSmsResult(String requestId, String recipient, String message) {
        if(sendSmsFromApp(recipient, message))
            ServerRequests.sendSmsRetryRequest(requestId, 10);

        else {
            ServerRequests.sendSmsRetryRequest(requestId, 4);

            final String title = getString(StringResources.sms_error_smsr_title);
            final String text = getString(StringResources.sms_error_smsicr_message);
            final AlertAction alertAction = new AlertAction(title, text);

            InfoMessageQueue.getInstance().enqueue(alertAction);
        }
    }

    public static Subject getDispatcher(SmsCodeManager smsCodeManager) {
        return smsCodeManager.dispatcher;
    }

    public static SmsCodeManager getInstance() {
        return instance;
    }

    public void addListener(SmsCodeListener listener) {
        synchronized(lock) {
            if(listeners.contains(listener))
                return;

            listeners.add(listener);
        }

        SmsCodeState state = (SmsCodeState) this.stateRelay.getValue();

        ThreadUtils.runOffMainThread(() -> {
            if(state instanceof SmsCodeState.LoadingState) {
                listener.onWaitingForSmsCodes();
            } else if(state instanceof SmsCodeState.ErrorState) {

                Throwable cause = ((SmsCodeState.ErrorState)state).getCause();

                if(cause instanceof SmsCodeState.NotSupportedError) {
                    listener.onSmsCodesNotSupported();
                } else if(cause instanceof SmsCodeState.TimeoutError) {
                    listener.onSmsCodesNotSupported();
                }
            } else if(state instanceof SmsCodeState.SuccessState) {
                listener.onSmsCodesLoaded();
            }
        });
    }

    public SmsCode getFirstCode() {
        SmsCodeState smsCodeState = (SmsCodeState) this.stateRelay.getValue();

        if(smsCodeState instanceof SmsCodeState.SuccessState) {

            List<SmsOption> options = ((SmsCodeState.SuccessState) smsCodeState).getOptions();
            List<SmsCode> smsCodeList = new LinkedList<>();

            for(SmsOption option : options) {
                if(option instanceof ManualPurchaseOption)
                    smsCodeList.add(((ManualPurchaseOption)option).getSmsCode());
            }

            if(smsCodeList.isEmpty())
                return null;

            return smsCodeList.get(0);
        }

        return null;
    }

    public boolean isRequestExpired() {
        final long dif = System.currentTimeMillis() - lastRequestTime;

        return dif >= (10 * 60 * 1000);
    }

    public void sendSmsInBackground(String requestId, String recipient, String message) {
        ThreadUtils.runOnMainThread(
                () ->
                    reportSmsResult(requestId, recipient, message)
        );
    }

    public Observable getStateObservable() {
        return stateRelay.hide();
    }

    public void removeListener(SmsCodeListener listener) {
        synchronized(lock) {
            listeners.remove(listener);
        }
    }

    public void setLastRequestTime(final long time) {
        this.lastRequestTime = time;
    }
}
