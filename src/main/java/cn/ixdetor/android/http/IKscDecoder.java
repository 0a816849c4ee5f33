/*
 * Declares no methods and only extends Cloneable for its implementers.
 */
package cn.ixdetor.android.http;

public interface IKscDecoder extends Cloneable {}
