// Stand-in for the libv2ray core's service hooks (a native Go library, not served in a registry).
package libv2ray;

public interface V2RayVPNServiceSupportsSet {
    long onEmitStatus(long l, String s);

    long prepare();

    long protect(long l);

    long sendFd();

    long setup(String s);

    long shutdown();
}
