/*
 * Spring service that checks a user name and password against a named PAM service and returns the
 * user name PAM reports.
 */
package com.daltetra.dip.security.pam;

import org.jvnet.libpam.PAM;
import org.jvnet.libpam.PAMException;
import org.springframework.stereotype.Service;

@Service
public class PAMService {

	public String authenticate(String serviceName, String user, String pass) throws PAMException {
		PAM pam = new PAM(serviceName);
		try {
			return pam.authenticate(user, pass).getUserName();
		} finally {
			// Disposing in finally releases the PAM handle whether authentication succeeds or
			// throws.
			pam.dispose();
		}
	}

}
