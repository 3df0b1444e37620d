/*
 * Holds an IP address string. Two addresses are equal when IPUtils.isEquals accepts their strings,
 * and the comparison works against any IPAddress implementation.
 */
package com.salesforce.sds.pki.utils;

import java.util.Objects;

/**
 * An IP address in text form. Equality follows {@link IPUtils#isEquals}, so the IPv4 and IPv6
 * loopback addresses are equal.
 */
public class IPAddressImpl implements IPAddress {

    private final String address;

    public IPAddressImpl(String address) {
        this.address = address;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof IPAddress) && IPUtils.isEquals(address, ((IPAddress) other).getAddress());
    }

    @Override
    public int hashCode() {
        // Every address that IPUtils.isLocalhost accepts hashes to 0, so the loopback forms that
        // compare equal also share a hash code in hash-based collections.
        return IPUtils.isLocalhost(address) ? 0 : Objects.hashCode(address);
    }

    @Override
    public String toString() {
        return address;
    }
}
