// Stands in for OtpView's OtpListener: told the code once all its digits are in.
package com.mukesh;

public interface OtpListener {
    void onOtpEntered(String otp);
}
