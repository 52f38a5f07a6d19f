/*
 * Static fields hold one payment's order details, readable and writable from anywhere in the app.
 */
package com.mivotia.cyy.customer.pay;

/**
 * 用于保存支付的订单信息
 *
 */
public class PayOrderInfo {

	public static String orderNo;
	public static int orderId;
	public static double totalAmt;
	public static int version;
	public static String purpose;
	
}
