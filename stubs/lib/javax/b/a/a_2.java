// Stand-in for the HTTP servlet request type that RequestLabelsHelper calls under obfuscated names
// (no registry serves this form); only the methods it calls.
package javax.b.a;

public interface a_2 {
    /** The request body's size, -1 when unknown. */
    int a();

    /** A request header, null when absent. */
    String a(String name);

    /** The server's host name. */
    String b();

    /** The HTTP method. */
    String c();

    /** The path info after the servlet path, null when none. */
    String d();

    /** The context path. */
    String e();

    /** The full request URL. */
    StringBuffer f();

    /** The servlet path. */
    String g();
}
