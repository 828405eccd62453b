/*
 * Starts the Spring application with the example properties, takes the users and orders caches
 * from the shared cache context, writes to both, prints point reads and a range scan, then exits
 * the JVM with Spring's exit code.
 */
package tikvexample;

import com.dortemex.renault.autoconfigure.CacheContext;
import com.dortemex.renault.autoconfigure.provider.DefaultConfigProvider;
import com.dortemex.renault.chassis.tikv.ChassisClient;

import java.util.Map;
import java.util.Set;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.PropertySource;

/**
 * Gets the two caches of example.properties by name, writes to each, reads back and scans.
 */
@SpringBootApplication
@PropertySource("file:example/example.properties")
public class TiKVExample {

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(TiKVExample.class, args);
        // getCache builds a cache from its registered builder on the first request for that name.
        // It returns null for a name with no builder, so such a cache would fail at its first call
        // below.
        CacheContext cacheContext = context.getBean(DefaultConfigProvider.class).getCacheContext();
        ChassisClient<String, Object> users = (ChassisClient<String, Object>) cacheContext.getCache("users");
        ChassisClient<String, Object> orders = (ChassisClient<String, Object>) cacheContext.getCache("orders");

        users.multiSet(Map.of("u1", "Ann", "u2", "Bob", "u3", "Cid"));
        orders.set("u1", 42);
        System.out.println("users u1, u2: " + users.multiGet(Set.of("u1", "u2")));
        System.out.println("orders u1: " + orders.get("u1") + ", orders u2: " + orders.get("u2"));
        // As the scan tests show, the end key is excluded, so this range gives u2 and u3; the
        // limit of 10 is within the default batch limit of 100.
        System.out.println("users scanned from u2 up to u9: " + users.scan("u2", "u9", 10));

        // The TiKV client leaves non-daemon threads running.
        System.exit(SpringApplication.exit(context));
    }
}
