package net.midemex.model;

import net.midemex.enums.AuthorizationType;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * A coupon or voucher whose client and authorization replace the user's own in the requests.
 * Serializable because it comes back from the voucher screen in an intent.
 */
@Root(strict = false)
public class CouponVoucher implements Serializable {

    @Element(required = false)
    public String clientId;

    @Element(required = false)
    public String authorizationId;

    /**
     * Read by constant name. Text that matches no AuthorizationType constant fails the whole read.
     */
    @Element(required = false)
    public AuthorizationType authorizationType;

    @Element(required = false)
    public String description;
}
