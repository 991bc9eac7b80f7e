/*
 * Maps each result of the account setup web services to a fixed integer, so results can travel as
 * int extras in broadcast intents and be turned back into constants when received. toValue gives a
 * constant's integer, and fromValue searches for the constant with a given integer. Values are
 * distinct and mostly 10 apart, with one at 125.
 */
package com.motorola.blur.service.blur.accountsetup.client;

public enum ErrorCodes
{
	None(10),
	UnknownError(20),
	ProtocolError(40),
	InternalError(50),
	ConnectTimeoutError(60),
	IOError(70),
	SocketTimeoutError(80),
	NullPointerError(90),
	NoServerResponseError(100),
	InternalServerError(110),
	ForbiddenError(120),
	MethodNotAllowed(125),
	BadRequestError(130),
	InvalidCredsError(140),
	ServiceDownError(150),
	ServiceBusyError(160),
	WrongDevice(170),
	AlreadyExists(180),
	SignatureMismatch(190),
	OAuthError(200),
	NotFoundError(210),
	CancelledError(220),
	InvalidParamsError(230),
	PasswordMismatchError(240),
	RadioDownError(250),
	InvalidPhotoIdError(260),
	MissingPhotoError(270),
	PhotoStorageError(280),
	PhotoSharingError(290),
	InvalidEmailError(300),
	TooManyError(310),
	UnauthorizedError(320),
	ShutdownError(330),
	NotInitializedError(340),
	ResponseResetError(350),
	NotAllowedError(360),
	AccountDisabledError(370),
	AccountNotFound(380),
	ResponseFinishedError(390),
	AlreadyInitializedError(400),
	AccountMovedError(410),
	CaptchaInvalidError(420),
	CaptchaExpiredError(430),
	AccountDeletedError(440),
	SNPError(450),
	SSLError(460),
	SyncPolicyOff(470),
	ServiceUnavailableError(480),
	ExternalServerError(490),
	MaxRetriesExceededError(500),
	BadGatewayError(510),
	IllegalLengthError(520),
	TooLongError(530),
	ServicesDied(540),
	NotLoggedInError(550),
	InvalidSessionError(560),
	AccountRestoreError(570),
	ValidSession(580),
	PushNotAvailableError(590),
	SessionExpiredError(600),
	AccountLockedError(610),
	InvalidAppIdError(620),
	InvalidPasswordFormatError(630),
	InvalidNameFormatError(640),
	InvalidAssociationError(650),
	InvalidTokenError(660),
	AccountUnverifiedError(670),
	InvalidVerificationCode(680);
	
	/**
	 * Integer sent in intent extras for this code; only the constructor assigns it.
	 */
	private int mValue;
	
	private ErrorCodes( int value ){
		mValue = value;
	}
	
	/**
	 * Returns the integer used in intent extras, e.g. 20 for UnknownError, which response readers
	 * use as the default when the status extra is missing.
	 */
	public int toValue(){
		return mValue;
	}
	
	/** @return the code with the given value, or null if there is none. */
	public static ErrorCodes fromValue( int value ){
		// Linear scan over all constants in declaration order, returning the first whose value
		// matches: fromValue(125) gives MethodNotAllowed, while fromValue(15) matches nothing and
		// falls through to null, which callers must handle.
		for( ErrorCodes code : values() ){
			if( code.mValue == value )
				return code;
		}
		return null;
	}
}
