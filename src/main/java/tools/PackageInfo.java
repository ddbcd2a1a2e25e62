/*
 * Plain record for one catalogue app: its id, package name, paid and ads flags, install state,
 * texts and icon.
 */
package tools;

public class PackageInfo
{
	public 	int     	id;
	public 	String  	namespace;
	public  int 		iconRes 	= 0;
	public 	boolean 	isPaid;
	public 	boolean		ads;
	public 	boolean		isInatalled 	= false;	
	public  String 		path;
	public 	String 		tName;
	public 	String 		aName;
	public 	String 		aDesc;
	public  String      marketLink = "market://details?id=";
	
	public PackageInfo(int _id, String name, boolean isP, boolean isAds)
	{
		id = _id;
		namespace = name;
		marketLink += name;
		isPaid = isP;
		ads    = isAds;
	}
}
