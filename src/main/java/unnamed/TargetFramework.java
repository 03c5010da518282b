/*
 * .NET target frameworks, each paired with the moniker that names its build output folder.
 */
package unnamed;

public enum TargetFramework {
    NETCOREAPP3_1("netcoreapp3.1"),
    NETCOREAPP3_0("netcoreapp3.0"),
    NETCOREAPP2_2("netcoreapp2.2"),
    NETCOREAPP2_1("netcoreapp2.1"),
    NETCOREAPP2_0("netcoreapp2.0"),
    NETCOREAPP1_1("netcoreapp1.1"),
    NETCOREAPP1_0("netcoreapp1.0"),
    NET4_8("net48"),
    NET4_7_2("net472"),
    NET4_7_1("net471"),
    NET4_7("net47"),
    NET4_6_2("net462"),
    NET4_6_1("net461"),
    NET4_6("net46"),
    NET4_5_2("net452"),
    NET4_5_1("net451"),
    NET4_5("net45"),
    NET4_0_3("net403"),
    NET4_0("net40"),
    NET3_5("net35"),
    NET2_0("net20"),
    NET1_1("net11");

    /**
     * DotnetRunner puts this into the dll path. For example, NET4_8 gives
     * bin/Release/net48/publish.
     */
    public String moniker;

    TargetFramework(final String moniker) {
        this.moniker = moniker;
    }
}
