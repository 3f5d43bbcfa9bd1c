// Stand-in for the sirius.kernel interface of parts that are looked up by name.
package sirius.kernel.di.std;

public interface Named {
    String getName();
}
