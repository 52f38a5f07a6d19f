/*
 * Holds an app-wide appId as a mutable static string field.
 */
package com.mivotia.cyy.customer.pay;

public class Constants {
	
	public static String appId="";
	
}
