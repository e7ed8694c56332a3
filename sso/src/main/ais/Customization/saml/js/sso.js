// SSO login page. The page defines its variables after this script, so it acts on window load:
// - ssoUser set (SAML response accepted): log in at once as ssoUser with the one-time token
//   ssoRawToken::ssoDate::ssoEncodedToken, which is valid for 10 seconds;
// - else autoRedirect: go to the identity provider at redirectTo;
// - else expired: show the form to change the expired password of expiredUser, with
//   passwordDetails (why the last change failed) if set.
window.addEventListener('load', function () {
  if (window.ssoUser !== undefined) {
    var login = document.getElementById('ssoLoginForm');
    login.elements['username'].value = window.ssoUser;
    login.elements['password'].value = window.ssoRawToken + '::' + window.ssoDate + '::' + window.ssoEncodedToken;
    login.submit();
  } else if (window.autoRedirect) {
    window.location.href = window.redirectTo;
  } else if (window.expired) {
    var form = document.getElementById('ssoExpiredForm');
    form.elements['username'].value = window.expiredUser;
    if (window.passwordDetails !== undefined) {
      document.getElementById('ssoPasswordDetails').textContent = window.passwordDetails;
    }
    form.style.display = 'block';
  }
});
