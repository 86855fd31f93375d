/*
 * An immutable record of one signed-in account. Its fields are package-visible so
 * IntuneAccountStore reads them directly, and only upn and aadId have getters.
 */
package msal;

/** The signed-in Microsoft account, as kept by IntuneAccountStore. */
public class MsalAccount {
    final String upn;
    final String aadId;
    final String tenantId;
    final String authority;

    public MsalAccount(String upn, String aadId, String tenantId, String authority) {
        this.upn = upn;
        this.aadId = aadId;
        this.tenantId = tenantId;
        this.authority = authority;
    }

    public String getUpn() {
        return upn;
    }

    public String getAadId() {
        return aadId;
    }
}
