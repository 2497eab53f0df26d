// Stand-in for the HTTP servlet response type that RequestLabelsHelper calls under an obfuscated name
// (no registry serves this form); only the method it calls.
package javax.b.a;

public interface b_2 {
    /** The response buffer's size. */
    int a();
}
