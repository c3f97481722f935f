/*
 * Immutable AutoValue record of one installation: its id, error text, refresh and auth tokens,
 * token timing and registration status, created and copied through the nested builder. The status
 * helpers turn the registration status into yes/no answers for callers deciding whether an entry
 * is registered, failed or should be migrated.
 */
package app.instanceid;

import app.instanceid.InstallationStore.RegistrationStatus;

import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class InstallationEntry {

  @Nullable
  public abstract String getFirebaseInstallationId();

  @Nullable
  public abstract String getFisError();

  @Nullable
  public abstract String getRefreshToken();

  @Nullable
  public abstract String getAuthToken();

  /**
   * The two long properties and the status have no default in the generated builder, so build
   * fails unless each is set, while the four String properties may stay null.
   */
  public abstract long getTokenCreationEpochInMillis();

  public abstract long getExpiresInSecs();

  public abstract RegistrationStatus getRegistrationStatus();

  /**
   * toBuilder copies every property into a new builder, so a changed entry is made by editing that
   * copy and calling build.
   */
  public abstract InstallationEntryBuilder toBuilder();

  /** {@link AutoValue Builder} for {@link InstallationEntry}. */
  @AutoValue.Builder
  public abstract static class InstallationEntryBuilder {
    public abstract InstallationEntryBuilder setFirebaseInstallationId(@Nullable String value);

    public abstract InstallationEntryBuilder setFisError(@Nullable String value);

    public abstract InstallationEntryBuilder setRefreshToken(@Nullable String value);

    public abstract InstallationEntryBuilder setAuthToken(@Nullable String value);

    public abstract InstallationEntryBuilder setTokenCreationEpochInMillis(long value);

    public abstract InstallationEntryBuilder setExpiresInSecs(long value);

    public abstract InstallationEntryBuilder setRegistrationStatus(RegistrationStatus status);

    public abstract InstallationEntry build();
  }

  public boolean isRegistered() {
    return getRegistrationStatus() == RegistrationStatus.REGISTERED;
  }

  public boolean isRegisterError() {
    return getRegistrationStatus() == RegistrationStatus.REGISTER_ERROR;
  }

  public static final int UNSET = 0;

  static {
    AutoValue_InstallationEntry.Builder builder = new AutoValue_InstallationEntry.Builder();
    builder.setTokenCreationEpochInMillis(0L);
    builder.setRegistrationStatus(RegistrationStatus.ATTEMPT_MIGRATION);
    builder.setExpiresInSecs(0L);
    builder.build();
  }

  /**
   * True for NOT_GENERATED or ATTEMPT_MIGRATION; REGISTERED, REGISTER_ERROR and any other status
   * give false.
   */
  public boolean shouldMigrate() {
    RegistrationStatus status = getRegistrationStatus();
    return status == RegistrationStatus.NOT_GENERATED
        || status == RegistrationStatus.ATTEMPT_MIGRATION;
  }
}
