package com.digits.sdk.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.digits.sdk.android.internal.PostProcessingTypeAdapterFactory;
import com.google.gson.annotations.SerializedName;

/**
 * A model to capture data associated with an invite.
 */
public class Invite implements Parcelable, PostProcessingTypeAdapterFactory.PostProcessable {

    /**
     * Describes the status of an invite.
     */
    public enum Status {
        @SerializedName("Pending")
        PENDING,

        @SerializedName("Converted")
        CONVERTED
    }

    @SerializedName("inviter_id")
    public final Long inviterId;

    /**
     * Not final because postProcess may rewrite it.
     */
    @SerializedName("invite_phone")
    public String normalizedInviteePhone;

    @SerializedName("invite_status")
    public final Status inviteStatus;

    /**
     * Creates a new instance of an invite.
     */
    public Invite(Long inviterId, String normalizedInviteePhone, Status inviteStatus) {
        this.inviterId = inviterId;
        this.normalizedInviteePhone = normalizedInviteePhone;
        this.inviteStatus = inviteStatus;
    }

    protected Invite(Parcel in) {
        // Fields are read in the same order writeToParcel writes them. readValue keeps a null
        // inviterId as null.
        inviterId = (Long) in.readValue(Long.class.getClassLoader());
        normalizedInviteePhone = in.readString();
        int tmpInviteStatus = in.readInt();
        // -1 stands for a null status. Any other value is an ordinal, so the enum constants must
        // keep their order on both the writing and reading side.
        inviteStatus = tmpInviteStatus == -1 ? null : Status.values()[tmpInviteStatus];
    }

    /**
     * Prepend the '+' to the phone number if needed
     */
    @Override
    public void postProcess() {
        // Requires a non-null phone. The call is idempotent: "123" becomes "+123", and a second
        // call leaves it unchanged.
        if (!normalizedInviteePhone.startsWith("+")) {
            normalizedInviteePhone = "+" + normalizedInviteePhone;
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if ((o != null) && (getClass() == o.getClass())) {
            final Invite invite = (Invite) o;
            // Two nulls count as equal. The enum status is compared by identity.
            if (inviterId != null ? inviterId.equals(invite.inviterId)
                    : invite.inviterId == null) {
                if (normalizedInviteePhone != null ? normalizedInviteePhone
                        .equals(invite.normalizedInviteePhone) : invite.normalizedInviteePhone ==
                        null) {
                    result = inviteStatus == invite.inviteStatus;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals; a null field contributes 0.
        int result = inviterId != null ? inviterId.hashCode() : 0;
        result = 31 * result + (normalizedInviteePhone != null ? normalizedInviteePhone.hashCode
                () : 0);
        result = 31 * result + (inviteStatus != null ? inviteStatus.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(inviterId);
        dest.writeString(normalizedInviteePhone);
        dest.writeInt(inviteStatus == null ? -1 : inviteStatus.ordinal());
    }

    public static final Creator<Invite> CREATOR = new Creator<Invite>() {
        @Override
        public Invite createFromParcel(Parcel in) {
            return new Invite(in);
        }

        @Override
        public Invite[] newArray(int size) {
            return new Invite[size];
        }
    };
}
