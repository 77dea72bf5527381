/*
 * Message carried in the sync broadcast: an operation code, a progress value and one flag. It is
 * Serializable so it can travel as an Intent extra, and instances come only from the static
 * factories because the constructor is private.
 */
package pt.garnelia.contact.model;

import java.io.Serializable;

public class SyncProgress implements Serializable {
    public static final int OPERATION_COMPANY_CHANGE = 1;
    public static final int OPERATION_PROGRESS_UPDATE = 2;
    public static final int OPERATION_LOAD_PERSONAL_INFO = 3;
    public static final int OPERATION_STARTED = 4;
    public static final int OPERATION_ENDED = 5;

    private int operation;
    /**
     * Only operationProgressChanged sets a nonzero value; the other factories pass 0.
     */
    private int progress;
    /**
     * Meaning depends on the operation: the success result for ENDED, whether to show a message
     * for PROGRESS_UPDATE, true for STARTED and LOAD_PERSONAL_INFO, false for COMPANY_CHANGE.
     */
    private boolean active;

    public static SyncProgress operationStarted(){
        return new SyncProgress(OPERATION_STARTED, 0, true);
    }

    public static SyncProgress operationEnded(boolean success){
        return new SyncProgress(OPERATION_ENDED, 0, success);
    }

    public static SyncProgress operationLoadPersonalInfo(){
        return new SyncProgress(OPERATION_LOAD_PERSONAL_INFO, 0, true);
    }

    public static SyncProgress operationCompanyInfoChanged(){
        return new SyncProgress(OPERATION_COMPANY_CHANGE, 0, false);
    }

    public static SyncProgress operationProgressChanged(int progress, boolean showMessage){
        return new SyncProgress(OPERATION_PROGRESS_UPDATE, progress, showMessage);
    }

    private SyncProgress(int operation, int progress, boolean active) {
        this.operation = operation;
        this.progress = progress;
        this.active = active;
    }

    public int getOperation() {
        return operation;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isActive() {
        return active;
    }
}
