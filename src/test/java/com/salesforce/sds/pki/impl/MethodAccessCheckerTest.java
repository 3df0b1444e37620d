package com.salesforce.sds.pki.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.salesforce.sds.pki.AccessDeniedException;
import com.salesforce.sds.pki.AccessRoleProvider;
import com.salesforce.sds.pki.MutualAuthentication;
import com.salesforce.sds.pki.ThreadLocalSecurityContextHolder;
import com.salesforce.sds.pki.utils.IPAddress;
import com.salesforce.sds.pki.utils.IPAddressImpl;
import com.salesforce.sds.pki.utils.SanImpl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

class MethodAccessCheckerTest {

    private static final ThreadLocalSecurityContextHolder holder = new ThreadLocalSecurityContextHolder();

    @MutualAuthentication("orders")
    public static class OrderService {
        public String list() {
            return "orders";
        }
    }

    public static class AdminService {
        @MutualAuthentication(value = "admin", checkIP = false)
        public String admin() {
            return "admin";
        }

        @MutualAuthentication(value = "admin", enable = false)
        public String open() {
            return "open";
        }

        @MutualAuthentication(value = "admin", checkIP = false, checkRoleFromCN = true)
        public String byCommonName() {
            return "cn";
        }

        @MutualAuthentication(value = "admin", clientCertOptional = true)
        public String optional() {
            return "optional";
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(T target) {
        Map<String, Set<String>> endpoints = Map.of("orders", Set.of("reader"), "admin", Set.of("admin"));
        AccessRoleProvider roles = new AccessRoleProvider() {
            @Override
            public Set<String> getAccessRoles(String endpointKey) {
                return endpoints.get(endpointKey);
            }

            @Override
            public Set<String> getGlobalAccessRoles() {
                return Set.of();
            }
        };
        AspectJProxyFactory factory = new AspectJProxyFactory(target);
        factory.addAspect(new MethodAccessChecker(
                new AffirmativeBased(List.of(new CertificateAccessDecisionVoter(true, null, roles))), holder));
        return (T) factory.getProxy();
    }

    static CertificateAuthentication login(String subject, String requestIp) {
        CertificateAuthentication auth = new CertificateAuthentication(subject == null ? null
                : new HeaderCertificateInfo(subject, new SanImpl(new String[0], new String[0],
                        new IPAddress[] { new IPAddressImpl("127.0.0.1") })),
                new IPAddressImpl(requestIp), "/orders");
        holder.set(auth);
        return auth;
    }

    @AfterEach
    void logout() {
        holder.remove();
    }

    @Test
    void annotatedClassLetsTheAllowedRoleProceed() {
        OrderService orders = proxy(new OrderService());
        login("CN=client,OU=reader", "127.0.0.1");
        assertEquals("orders", orders.list());

        CertificateAuthentication writer = login("CN=client,OU=writer", "127.0.0.1");
        AccessDeniedException denied = assertThrows(AccessDeniedException.class, orders::list);
        assertEquals(writer, denied.getAuthentication());
        assertEquals("Certificate Roles writer do not match expected roles for endpoint", writer.getMessage());
    }

    @Test
    void ipCheckComparesTheRequestWithTheSanAndTreatsLoopbacksAlike() {
        OrderService orders = proxy(new OrderService());
        login("CN=client,OU=reader", "0:0:0:0:0:0:0:1");
        assertEquals("orders", orders.list());

        CertificateAuthentication other = login("CN=client,OU=reader", "10.0.0.2");
        assertThrows(AccessDeniedException.class, orders::list);
        assertEquals("Certificate IP 127.0.0.1 does not match requesting host IP 10.0.0.2", other.getMessage());

        // checkIP = false on the method
        AdminService admin = proxy(new AdminService());
        login("CN=client,OU=admin", "10.0.0.2");
        assertEquals("admin", admin.admin());
    }

    @Test
    void methodSettingsChangeTheOutcome() {
        AdminService admin = proxy(new AdminService());

        login("CN=admin,OU=reader", "127.0.0.1");
        assertEquals("cn", admin.byCommonName());
        assertThrows(AccessDeniedException.class, admin::admin);
        assertEquals("open", admin.open());

        CertificateAuthentication anonymous = login(null, "127.0.0.1");
        assertEquals("optional", admin.optional());
        assertThrows(AccessDeniedException.class, admin::admin);
        assertEquals("No Certificate received, ACCESS_DENIED", anonymous.getMessage());

        CertificateAuthentication noRoles = login("CN=client", "127.0.0.1");
        assertThrows(AccessDeniedException.class, admin::admin);
        assertEquals("No Roles found in certificate", noRoles.getMessage());
    }
}
