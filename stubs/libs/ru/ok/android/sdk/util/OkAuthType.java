// Stand-in for the Odnoklassniki (OK) SDK's OkAuthType (the served 2.1.8 has another API): how sign-in may be done.
package ru.ok.android.sdk.util;

public enum OkAuthType {
    ANY
}
