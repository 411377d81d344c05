/*
 * Outgoing requests from the friend list, each tagged with an id its replies must echo, plus a
 * start signal.
 */
package in.bravebex.social.fragments;

public abstract interface OnSocialRequestListener
{
  public abstract void onFriendsRequested(int requestId, String uid);

  public abstract void onFollowedRequested(int requestId, String uid);

  public abstract void onSearchRequested(int requestId, String query);

  public abstract void onStart2();
}
