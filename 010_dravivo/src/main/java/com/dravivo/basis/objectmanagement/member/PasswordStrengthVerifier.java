/*
 * Checks passwords against the project's password policy using vt-middleware rules: a minimum
 * length, plus an optional digit, mixed case or symbol. Failures are turned into localized message
 * text. verify applies the policy only when the security level is not CHECKNOTHING, and only to
 * the "Password" member of non-anonymous objects whose meta object is a subclass of System.User;
 * it reports failure by throwing a UserException. getVerifiedPasswordErrorMessage returns the
 * message instead. isSecureAdminPassword runs fixed checks first and then the policy. Policy
 * settings are read from the project store on every call.
 */
package com.dravivo.basis.objectmanagement.member;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.model.security.ModelPasswordPolicySettings;
import com.dravivo.model.security.ModelSecurityLevel;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.modelstorage.i18n.I18NProcessor;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserException;

import edu.vt.middleware.password.CharacterCharacteristicsRule;
import edu.vt.middleware.password.DigitCharacterRule;
import edu.vt.middleware.password.LengthRule;
import edu.vt.middleware.password.LowercaseCharacterRule;
import edu.vt.middleware.password.NonAlphanumericCharacterRule;
import edu.vt.middleware.password.Password;
import edu.vt.middleware.password.PasswordData;
import edu.vt.middleware.password.PasswordValidator;
import edu.vt.middleware.password.Rule;
import edu.vt.middleware.password.RuleResult;
import edu.vt.middleware.password.RuleResultDetail;
import edu.vt.middleware.password.UppercaseCharacterRule;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.similarity.LevenshteinDistance;

public class PasswordStrengthVerifier {
	private final I18NProcessor i18NProcessor;
	private final ProjectModelStore projectStore;

	public PasswordStrengthVerifier(I18NProcessor i18NProcessor, ProjectModelStore projectStore) {
		this.i18NProcessor = i18NProcessor;
		this.projectStore = projectStore;
	}

	public void verify(IDravivoObject object, String memberName, String password, IContext context) {
		if (projectStore.getSecurity().getSecurityLevel() == ModelSecurityLevel.CHECKNOTHING)
			return;

        if ((((MetaObject) object.getMetaObject()).isSubClassOf("System.User")) && memberName.equals("Password")) {
            // IsAnonymous is read through context.createSudoClone() rather than the caller's
            // context, and is unboxed by the cast. Anonymous users skip the policy.
            if ((boolean) object.getValue(context.createSudoClone(), "IsAnonymous"))
                return;

            RuleResult result = getVerifiedPasswordResult(password);
            if (!result.isValid())
                throwUserException(object, memberName, result, context);
        }
	}
	
	/**
	 * Returns null when every rule passes, otherwise the joined localized message.
	 */
	public String getVerifiedPasswordErrorMessage(String newPassword, IContext context) {
	    RuleResult result = getVerifiedPasswordResult(newPassword);
	    if (result.isValid())
	        return null;
	    return getErrorMessage(result, context);
	}
	
	/**
	 * Builds a new rule list on each call, so changed settings take effect immediately. The
	 * LengthRule gets only a minimum.
	 */
	private RuleResult getVerifiedPasswordResult(String newPassword) {
        ModelPasswordPolicySettings settings = projectStore.getSecurity().getPasswordPolicySettings();
        
        LengthRule lengthRule = new LengthRule();
        lengthRule.setMinimumLength(settings.getMinimumLength());
        
        CharacterCharacteristicsRule charactersRule = new CharacterCharacteristicsRule();
        // Each enabled requirement adds a rule demanding at least one character of its kind.
        if (settings.getRequireDigit())
            charactersRule.getRules().add(new DigitCharacterRule(1));
        
        if (settings.getRequireMixedCase()) {
            charactersRule.getRules().add(new UppercaseCharacterRule(1));
            charactersRule.getRules().add(new LowercaseCharacterRule(1));
        }
        
        if (settings.getRequireSymbol())
            charactersRule.getRules().add(new NonAlphanumericCharacterRule(1));
        
        // Requires every added characteristic to be met. For example, digit plus mixed case gives
        // 3 rules, and all 3 must hold. With no requirements enabled, the characters rule is left
        // out and only length is checked.
        int requiredCharacterRuleCount = charactersRule.getRules().size();
        if (requiredCharacterRuleCount > 0)
            charactersRule.setNumberOfCharacteristics(requiredCharacterRuleCount);
        
        List<Rule> rules = Lists.newArrayList();
        rules.add(lengthRule);
        if (requiredCharacterRuleCount > 0)
            rules.add(charactersRule);

        // The validator is constructed inside AccessController.doPrivileged, then validates the
        // password wrapped in PasswordData.
        return AccessController.doPrivileged(initializePasswordValidator(rules)).validate(new PasswordData(new Password(newPassword)));
	}

    private void throwUserException(IDravivoObject object, String memberName, RuleResult result, IContext context) {
		// The validation info is keyed by the object's id, with the message attached to the
		// failing member name.
		DataValidationInfo exception = new DataValidationInfo(object.getId().toLong());
		exception.addErrorField(memberName, getErrorMessage(result, context));
		throw new UserException(exception);
	}

    private String getErrorMessage(RuleResult result, IContext context) {
        List<String> messages = Lists.newArrayList();
        // The general invalid-password text always comes first. Each detail with a recognised
        // error code or character type then adds one line, and unrecognised ones add nothing.
        messages.add(this.i18NProcessor.getInternationalizedStringForSystemText(context, "dravivo.platform.invalidPassword"));

        for (RuleResultDetail d : result.getDetails()) {
            if (d.getErrorCode().equals("TOO_SHORT"))
                messages.add(this.i18NProcessor.getInternationalizedStringForSystemText(context, "dravivo.platform.passwordTooShort", null, d.getParameters().get("minimumLength")));
            else if (d.getErrorCode().equals("INSUFFICIENT_CHARACTERS")) {
                Map<String, Object> params = d.getParameters();

                Object type = params.get("characterType");
                if (type.equals("digit"))
                    messages.add(this.i18NProcessor.getInternationalizedStringForSystemText(context, "dravivo.platform.missingDigit"));
                else if (type.equals("non-alphanumeric"))
                    messages.add(this.i18NProcessor.getInternationalizedStringForSystemText(context, "dravivo.platform.missingSymbol", null, params.get("validCharacters")));
                else if (type.equals("uppercase"))
                    messages.add(this.i18NProcessor.getInternationalizedStringForSystemText(context, "dravivo.platform.missingUppercase"));
                else if (type.equals("lowercase"))
                    messages.add(this.i18NProcessor.getInternationalizedStringForSystemText(context, "dravivo.platform.missingLowercase"));
            }
        }
        // Joins with "\n - ", giving for example "invalid\n - too short\n - missing digit".
        return Joiner.on("\n - ").join(messages); 
    }
	
    /**
     * Wraps validator construction in a PrivilegedAction that captures the rule list.
     */
    private static PrivilegedAction<PasswordValidator> initializePasswordValidator(final List<Rule> rules) {
        return () -> new PasswordValidator(rules);
    }

	
	/**
	 * Checks a desired admin password for a minimum length, the use of non-alphanumeric characters and
	 * enough difference from the admin user name, then applies the password policy.
	 * Returns an error message, or null if the password is accepted.
	 */
	
	public String isSecureAdminPassword(IContext context, String admin, String desiredAdminPassword) {
		// This fixed minimum of 8 applies regardless of the policy's own minimum length.
		int minNumberOfCharacter = 8;
		
		if (desiredAdminPassword.length() < minNumberOfCharacter)
			return "Minimum password length is " + minNumberOfCharacter + " characters";
		
		// The regex matches only when every character is a letter or digit, so such passwords are
		// rejected.
		if (desiredAdminPassword.matches("^[A-Za-z0-9]+$"))
			return "Password is not safe, also use non-alphanumeric characters.";

		String adminLower = admin.toLowerCase(Locale.ENGLISH);
		String passwordLower = desiredAdminPassword.toLowerCase(Locale.ENGLISH);
		//Check if not too similar to account name 
		int similarityThreshold = 7 * Math.min(admin.length(), desiredAdminPassword.length()) / 10;
		// Both the distance to the name and the distance to the reversed name must exceed the
		// threshold; otherwise the too-similar message is returned. Only then is the policy
		// applied, which yields null when the password is accepted.
		if (LevenshteinDistance.getDefaultInstance().apply(adminLower, passwordLower) > similarityThreshold &&
				LevenshteinDistance.getDefaultInstance().apply(StringUtils.reverse(adminLower), passwordLower) > similarityThreshold) {

			return getVerifiedPasswordErrorMessage(desiredAdminPassword, context);
		}
		return "Password is too similar to the username, try again.";
	}

}
