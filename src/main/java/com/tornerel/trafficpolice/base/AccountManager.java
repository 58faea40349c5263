/*
 * Keeps the logged-in account as a process-wide singleton. When init builds the instance, it
 * restores the account from shared preferences under "user_account". The account is written back
 * there as JSON whenever it or one of its settings changes. getInstance returns null until init
 * has run, so init must be called first. Getters fall back to null, 0, false or 10 when no account
 * is loaded. The account's menus list decides which home tabs appear and whether a feature check
 * passes, while userPrivileges backs hasPrivilege.
 */
package com.tornerel.trafficpolice.base;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import app.util.GsonHelper;
import app.util.Logger;
import app.util.SharedPrefsUtil;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.HomeListPer;

import java.util.ArrayList;
import java.util.List;

public class AccountManager {
    /**
     * Set only by the package-private init, so code outside this package can read the instance but
     * cannot create it.
     */
    private static AccountManager instance;
    private Account account;
    private Context context;

    static void init(Context context) {
        instance = new AccountManager(context);
    }

    public static AccountManager getInstance() {
        return instance;
    }

    /**
     * A stored account is accepted only if the JSON parses and carries a non-empty token;
     * otherwise account stays null and the user counts as logged out. The cast assumes the stored
     * value is the string that saveAccount, the setters or clearAccount wrote.
     */
    private AccountManager(Context context) {
        super();
        this.context = context;
        Object accountJson = SharedPrefsUtil.getValue(context, "user_account", "");
        if (accountJson != null) {
            String json = (String) accountJson;
            Logger.log("accountJson" + json);
            if (!TextUtils.isEmpty(json)) {
                Account account = GsonHelper.parseObject(json, Account.class);
                if (account != null && !TextUtils.isEmpty(account.token)) {
                    this.account = account;
                }
            }
        }
    }

    /**
     * 保存登录信息
     */
    public void saveAccount(Account account) {
        // The account is persisted before the in-memory copy is replaced, so the next init
        // restores it. The token check in the constructor applies only on restore, not here.
        Logger.log(GsonHelper.toJson(account));
        SharedPrefsUtil.putValue(context, "user_account", GsonHelper.toJson(account));
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

    /**
     * 是否保险用户
     */
    public boolean isInsurance() {
        if (account != null) {
            return account.isInsurance == 1;
        }
        return false;
    }

    public String getToken() {
        if (account != null) {
            return account.token;
        }
        return null;
    }

    public String getUserIdString() {
        if (account != null) {
            return String.valueOf(account.id);
        }
        return null;
    }

    public long getUserId() {
        if (account != null) {
            return account.id;
        }
        return 0;
    }

    public int getWorkState() {
        if (account != null) {
            return account.workstate;
        }
        return 0;
    }

    /**
     * Each setter changes the in-memory account and re-serializes the whole object to the same
     * key. With no account loaded it does nothing, so the value is not kept.
     */
    public void setWorkState(int workstate) {
        if (account != null) {
            account.workstate = workstate;
            SharedPrefsUtil.putValue(context, "user_account", GsonHelper.toJson(account));
        }
    }

    public void setFrequency(int frequency) {
        if (account != null) {
            account.frequency = frequency;
            SharedPrefsUtil.putValue(context, "user_account", GsonHelper.toJson(account));
        }
    }

    public int getFrequency() {
        if (account != null) {
            // A frequency of 0 reads as 10, so stored 0 returns 10 and stored 30 returns 30; with
            // no account the result is also 10.
            return (account.frequency == 0) ? 10 : account.frequency;
        }
        return 10;
    }

    public void setOpenReportLocation(boolean isOpenReportLocation) {
        if (account != null) {
            account.isOpenReportLocation = isOpenReportLocation;
            SharedPrefsUtil.putValue(context, "user_account", GsonHelper.toJson(account));
        }
    }

    public boolean isOpenReportLocation() {
        if (account != null) {
            return account.isOpenReportLocation;
        }
        return false;
    }

    public String getRealName() {
        if (account != null) {
            return account.realName;
        }
        return null;
    }

    /**
     * Writes an empty string rather than removing the key; the constructor treats an empty string
     * as no saved account.
     */
    public void clearAccount() {
        account = null;
        SharedPrefsUtil.putValue(context, "user_account", "");
    }

    /**
     * 主页菜单的排列
     */
    public List<HomeListPer> getHomeMenus() {
        // Tabs come out in a fixed order with indices 0 to 4, whatever the order of codes in
        // menus. For example, menus [ILLEGAL_LIST, ACCIDENT_LIST] gives 事故(0) then 违停(2). No
        // account or null menus yields an empty list.
        List<HomeListPer> list = new ArrayList<>();
        if (account == null || account.menus == null) {
            return list;
        }

        if (account.menus.contains("ACCIDENT_LIST")) {
            list.add(new HomeListPer("事故", 0));
        }
        if (account.menus.contains("FASTACC_LIST")) {
            list.add(new HomeListPer("快处", 1));
        }
        if (account.menus.contains("ILLEGAL_LIST")) {
            list.add(new HomeListPer("违停", 2));
        }
        if (account.menus.contains("THROUGH_LIST")) {
            list.add(new HomeListPer("闯禁令", 3));
        }
        if (account.menus.contains("VIDEO_COLLECT_LIST")){
            list.add(new HomeListPer("视频", 4));
        }
        return list;
    }

    public boolean hasMenu(String menu) {
        if (account == null || account.menus == null || account.menus.isEmpty()) {
            return false;
        }
        return account.menus.contains(menu);
    }

    public boolean checkPermission(Context ctx, String menu) {
        return checkPermission(ctx, menu, true);
    }

    /**
     * The permission toast appears on the given context only when access is denied and showToast
     * is true; the two-argument form always shows it on denial.
     */
    public boolean checkPermission(Context ctx, String menu, boolean showToast) {
        boolean hasPermission = hasMenu(menu);
        if (!hasPermission && showToast) {
            Toast.makeText(ctx, R.string.permission, Toast.LENGTH_SHORT).show();
        }
        return hasPermission;
    }

    /**
     * Same membership test as hasMenu, but against userPrivileges instead of menus.
     */
    public boolean hasPrivilege(String menu) {
        if (account == null || account.userPrivileges == null || account.userPrivileges.isEmpty()) {
            return false;
        }
        return account.userPrivileges.contains(menu);
    }
}
