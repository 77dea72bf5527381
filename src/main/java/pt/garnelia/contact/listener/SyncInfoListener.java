/*
 * Events a contact sync reports: its start, progress, info reloads and end.
 */
package pt.garnelia.contact.listener;

public interface SyncInfoListener {
    void infoCompanyChanged();
    void reloadPersonalInfo();
    void progressUpdate(int progressTotal, boolean showMessage);
    void syncEnded(boolean success);
    void syncStarted();
}
