/*
 * Declares no methods, so it serves only as a type.
 */
package cn.ixdetor.android.http;

public interface IKscTransferListener {

}
