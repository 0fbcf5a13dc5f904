/*
 * Gates the app behind the AndroidX BiometricPrompt, accepting strong or weak biometrics or the
 * device lock-screen credential, and reports the outcome through Callback. available says whether
 * any allowed method can be used right now. authenticate shows the prompt and delivers results on
 * the main-thread executor.
 */
package com.torvevo.ahu;

import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

public final class AppLock {
    public interface Callback {
        void onUnlocked();
        void onCancelled(String reason);
    }

    // 生物识别或手机锁屏密码均可用于解锁。
    private static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_STRONG
            | BiometricManager.Authenticators.BIOMETRIC_WEAK
            | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    private AppLock() {}

    /**
     * True only for BIOMETRIC_SUCCESS; missing hardware, no enrolment or no lock screen all give
     * false.
     */
    public static boolean available(Context context) {
        return BiometricManager.from(context).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * onAuthenticationFailed is not overridden, so a rejected attempt keeps the prompt open. Only
     * success or a terminal error, such as a user cancel or a lockout, reaches the callback.
     */
    public static void authenticate(FragmentActivity activity, Callback callback) {
        BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        callback.onUnlocked();
                    }

                    @Override
                    public void onAuthenticationError(int code, CharSequence error) {
                        // A null error message is replaced with the default cancel text.
                        callback.onCancelled(error == null ? "验证已取消" : error.toString());
                    }
                });
        // With confirmation turned off, passive biometrics such as face unlock succeed without an
        // extra tap.
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle("解锁 DL chat")
                .setSubtitle("使用指纹、面容或手机锁屏密码")
                .setAllowedAuthenticators(AUTHENTICATORS)
                .setConfirmationRequired(false)
                .build());
    }
}
