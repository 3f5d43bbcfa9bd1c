// Stand-in for the sirius.kernel product info: the program's name and version from its config.
package sirius.kernel.info;

import com.typesafe.config.Config;
import sirius.kernel.Sirius;

public class Product {

    public static Product getProduct() {
        return new Product();
    }

    public String getDetails() {
        Config config = Sirius.getSettings().getConfig();
        return config.getString("product.name") + " " + config.getString("product.version");
    }
}
