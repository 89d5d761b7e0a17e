/*
 * Holds one batch of login records that login threads fill and the backup thread takes. Once get
 * has been called, the batch refuses further adds, so producers start a new batch instead of
 * writing into one that is being sent.
 */
package jeus.servlet.sessionmanager.service.loginmanager;

import java.util.List;
import java.util.Vector;

import jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;

public class LoginBackupList {
    private volatile boolean disable = false;

    private Vector<LoginInformation> lists = new Vector<LoginInformation>();

    private int count = 0;

    /**
     * Returns false instead of adding once get has marked the list as taken; callers must then
     * open a new list.
     */
    public synchronized boolean add(LoginInformation information) {
        if (disable && count <= JeusLoginManager.BACKUP_UNIT) {
            return false; // fail
        }
        lists.add(information);
        return true;
    }

    public synchronized boolean add(List informationList) {
        if (disable && count <= JeusLoginManager.BACKUP_UNIT) {
            return false; // fail
        }
        lists.addAll(informationList);
        return true;
    }

    private void disable() {
        disable = true;
    }

    /**
     * Marks the list as taken before handing it out, so that later adds go elsewhere; the caller
     * receives the live vector itself.
     */
    public synchronized Vector<LoginInformation> get() {
        disable();

        return lists;
    }
}
