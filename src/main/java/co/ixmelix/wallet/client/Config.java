/*
 * Holds the API base URL, which the couponshop.api system property can override, and the server
 * root.
 */
package co.ixmelix.wallet.client;

public class Config {
    public static final String API_URL = System.getProperty("couponshop.api", "https://couponshop.example/api/");
    public static final String SERVER_URL = "https://couponshop.example/";
}
