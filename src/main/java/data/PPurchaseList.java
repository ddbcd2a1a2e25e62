package data;

import interfaces.BaseRequestData;

import java.util.ArrayList;

/**
 * The signed user's purchases on the back end.
 */
public class PPurchaseList extends BaseRequestData {
	/**
	 * Starts empty; BillingV3Activity passes it to GoodsHelper.setOwnedByServr.
	 */
	public ArrayList<PPurchase> purchases = new ArrayList<PPurchase>();
}
