/*
 * Callback that receives a signature image as a base64 string.
 */
package sr.pago.sdk.interfaces;

public interface OnSignatureCompleteListener {
    void onSignatureProcessComplete(String signatureBase64);
}
