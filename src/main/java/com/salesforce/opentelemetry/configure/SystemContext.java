/*
 * Describes where the process runs: service, sub-service, environment, location levels and a
 * device name. SfdcConfiguration fills it through the Builder from merged settings, and build
 * fills in the device from the local host name when none was given. After building, the fields
 * stay mutable through setters, except device, which has only a getter.
 */
package com.salesforce.opentelemetry.configure;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;

public class SystemContext {

    String service;
    String subService;
    String env;
    String datacenter;
    String superpod;
    String pod;
    String device;

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getSubService() {
        return subService;
    }

    public void setSubservice(String subService) {
        this.subService = subService;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getDatacenter() {
        return datacenter;
    }

    public void setDatacenter(String datacenter) {
        this.datacenter = datacenter;
    }

    public String getSuperpod() {
        return superpod;
    }

    public void setSuperpod(String superpod) {
        this.superpod = superpod;
    }

    public String getPod() {
        return pod;
    }

    public void setPod(String pod) {
        this.pod = pod;
    }

    public String getDevice() {
        return device;
    }

    /**
     * The Builder writes straight into one SystemContext created in its constructor, and build
     * returns that same object, so calls made after build change the context already returned.
     */
    public static final class Builder {

        SystemContext context;

        public Builder() {
            context = new SystemContext();
        }

        public Builder service(String service) {
            this.context.service = service;
            return this;
        }

        public Builder subService(String subService) {
            this.context.subService = subService;
            return this;
        }

        public Builder datacenter(String datacenter) {
            this.context.datacenter = datacenter;
            return this;
        }

        public Builder env(String env) {
            this.context.env = env;
            return this;
        }

        public Builder superpod(String superpod) {
            this.context.superpod = superpod;
            return this;
        }

        public Builder pod(String pod) {
            this.context.pod = pod;
            return this;
        }

        public Builder device(String device) {
            this.context.device = device;
            return this;
        }

        public SystemContext build() {
            // Only a null or "" device triggers the host lookup; any non-empty value passed to
            // device() is kept as is.
            if (StringUtils.isEmpty(this.context.device)) {
                String localhost = null;

                try {
                    localhost = InetAddress.getLocalHost().getHostName();

                    // keep only the short host name
                    final int dotPos = localhost.indexOf('.');
                    if (dotPos != -1) {
                        localhost = localhost.substring(0, dotPos);
                    }
                } catch (UnknownHostException e) {
                    // device stays null when the local host cannot be resolved
                }

                this.context.device = localhost;
            }

            return this.context;
        }

    }
}
