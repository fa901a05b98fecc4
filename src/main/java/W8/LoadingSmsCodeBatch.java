/*
 * Reports a batch's collected SMS options to the manager's dispatcher. A non-empty list becomes a
 * success state, and an empty list becomes an error state wrapping TimeoutError.
 */
package W8;

import smspurchase.SmsOption;

import java.util.List;

class LoadingSmsCodeBatch extends SmsCodeManager.SmsCodeBatch {
    final SmsCodeManager manager;

    public LoadingSmsCodeBatch(SmsCodeManager manager) {
        this.manager = manager;
    }

    @Override
    public void deliver(List<SmsOption> options) {
        // An empty list arrives when the 15-second start timer runs out before any option was
        // added to the batch.
        if(options.isEmpty()) {
            SmsCodeManager.getDispatcher(manager)
                    .onNext(new SmsCodeState.ErrorState(
                            new SmsCodeState.TimeoutError()
                    ));
        } else {
            SmsCodeManager.getDispatcher(manager)
                    .onNext(new SmsCodeState.SuccessState(options));
        }
    }
}
