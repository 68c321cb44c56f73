/*
 * Declares the Retrofit endpoints of the coupon server and the Gson shapes of their requests and
 * replies. Every method returns void and delivers either the parsed body or a RetrofitError to its
 * Callback. Authenticated calls pass the username and token from APIClient, as query parameters on
 * GET and inside the body object on POST. Replies with an error field report server-side failures
 * inside a successful HTTP response, so callers check that field before using the data.
 */
package co.ixmelix.wallet.client;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface APIService {

    @GET("/merchants")
    void getMerchants(Callback<GetMerchantsResponseItem[]> merchants);

    @GET("/rate")
    void getRate(Callback<BigDecimal> rate);

    @POST("/login")
    void login(@Body LoginParams params, Callback<LoginResponse> response);

    final class LoginParams {
        final String username;
        final String password;

        public LoginParams(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    static final class LoginResponse {
        public String msg;
        public String token;
    }

    @GET("/coins")
    void getIxmeLixBalance(@Query("username") String username,
                           @Query("token") String token,
                           Callback<GetIxmeLixBalanceResponse> response);

    static final class GetIxmeLixBalanceResponse {
        public BigDecimal balance;
        public String error;
    }

    @GET("/coupons/")
    void getCoupons(@Query("username") String username,
                    @Query("token") String token,
                    Callback<GetCouponsResponse> coupons);

    static final class GetCouponsResponse {
        public String error;
        public Coupon[] coupons;

        public final class Coupon {
            public String pk;

            public final class Fields {
                public DateTime time;
                public String ccy;
                public BigDecimal amt;
                /**
                 * Maps the snake_case JSON key onto the camelCase field; without it Gson would
                 * leave the value null.
                 */
                @SerializedName("expire_date")
                public LocalDate expireDate;
            }
            public Fields fields;
        }
    }

    @GET("/coupons/history")
    void getCouponHistory(@Query("username") String username,
                          @Query("token") String token,
                          Callback<GetCouponHistoryResponse> coupons);

    static final class GetCouponHistoryResponse {
        public String error;
        public Coupon[] coupons;

        public final class Coupon {
            public String pk;

            /**
             * Same shape as the GetCouponsResponse fields plus redeemTime, which stays null for
             * coupons not yet redeemed; HistoryActivityFragment relies on that null.
             */
            public final class Fields {
                public DateTime time;
                public String ccy;
                public BigDecimal amt;
                @SerializedName("expire_date")
                public LocalDate expireDate;
                @SerializedName("redeem_time")
                public DateTime redeemTime;
            }
            public Fields fields;
        }
    }

    /**
     * The reply is read as a flat string-to-string map rather than a typed class, so any JSON
     * object with string values parses.
     */
    @POST("/coupons/")
    void buyCoupon(@Body BuyCouponParams params,
                   Callback<HashMap<String, String>> couponId);

    public final class GetMerchantsResponseItem {
        public String name;  // name of merchant
        public String address; // the address of the merchant
        @SerializedName("eng_address")
        public String engAddress;
        public String image; // image of the merchant
    }

    /**
     * amt is a whole amount in the ccy currency, e.g. 15 for USD 15; Gson serializes the fields
     * under their own names.
     */
    final class BuyCouponParams {
        final String username;
        final String token;
        final String ccy;
        final int amt;

        public BuyCouponParams(String username, String token, String ccy, int amt) {
            this.username = username;
            this.token = token;
            this.ccy = ccy;
            this.amt = amt;
        }
    }

}
