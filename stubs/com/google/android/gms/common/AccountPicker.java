package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for Google Play services' AccountPicker: the intent of the account chooser. Nothing
 * here answers it; whoever hosts the app delivers the chosen account name as the result
 * (android.accounts.AccountManager.KEY_ACCOUNT_NAME).
 */
public class AccountPicker {

    public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        // All arguments are dropped, whereas Play services passes them to the chooser as intent
        // extras.
        return new Intent(ACTION_CHOOSE_ACCOUNT);
    }
}
