// Stand-in for the authenticator SDK's protected key file store (the authenticator service is not in
// this build). CheckScanHandler only passes it on to the SDK helpers (lorvavia.impl.AuthHelper,
// PhoneAuthUtils), whose stand-ins don't read it.
package AlvoVik;

public interface ContractStateHost {
}
