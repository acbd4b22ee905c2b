// Stand-in for Branch's BranchError (not served here).
package io.branch.referral;

public class BranchError {
}
