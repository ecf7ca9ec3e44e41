// Stands in for a mail service: the Parse server's email adapter (password reset, verification mails).
// Each mail is written as a file into options.dir instead of being sent.
const fs = require('fs');
const path = require('path');

module.exports = (options) => {
  const dir = (options && options.dir) || path.join(process.cwd(), 'mail');
  let count = 0;
  function write(kind, to, subject, text) {
    fs.mkdirSync(dir, { recursive: true });
    const file = path.join(dir, `${Date.now()}-${++count}-${kind}.txt`);
    fs.writeFileSync(file, `To: ${to}\nSubject: ${subject}\n\n${text}\n`);
  }
  return {
    sendMail: ({ to, subject, text }) => write('mail', to, subject, text),
    sendPasswordResetEmail: ({ appName, link, user }) =>
      write('password-reset', user.get('email') || user.get('username'),
        `Password reset for ${appName}`, `Reset your password: ${link}`),
    sendVerificationEmail: ({ appName, link, user }) =>
      write('verification', user.get('email') || user.get('username'),
        `Please verify your e-mail for ${appName}`, `Verify your e-mail: ${link}`),
  };
};
