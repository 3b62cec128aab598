/*
 * Plain holder for a position's coordinates, country, province, city and a type code, defaulting
 * to zero, empty strings and -1.
 */
package com.lansalio.app.netspeed.location;

public class LocationInfo {

	public double Latitude = 0;
	public double Longitude = 0;
	public String CountryCode = "";
	public String CountryName = "";
	public String Province = "";
	public String City = "";
	public int type = -1;
	
}
