// Stand-in for the host application: wires the plug-in to the in-memory host services, starts it and passes typed commands to it.
package com.elvevik.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.avatar.AvatarRequest;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.db.TransactionService;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserDatabaseCapabilities;
import com.elvevik.api.user.UserImportService.ImportFeedback;
import com.elvevik.plugins.windows.users.WindowsConnectionService;
import com.elvevik.plugins.windows.users.WindowsUser;
import com.elvevik.plugins.windows.users.WindowsUserConfiguration;
import com.elvevik.plugins.windows.users.WindowsUserDatabase;

public class ExampleHost implements ImportFeedback {

	public static AnnotationConfigApplicationContext start(WindowsNode node, String username, String password) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(WindowsUserDatabase.class,
				WindowsConnectionService.class, TenantAwareObjectDatabase.class, SingletonObjectDatabase.class,
				TransactionService.class, EventService.class, RoleService.class, TemplateService.class);
		WindowsUserConfiguration c = new WindowsUserConfiguration();
		c.setHostname("localhost");
		c.setPort(node.getPort());
		c.setUsername(username);
		c.setPassword(password);
		context.getBean(SingletonObjectDatabase.class).saveObject(c);
		context.getBeansOfType(StartupAware.class).values().forEach(StartupAware::onApplicationStartup);
		return context;
	}

	public static void main(String[] args) throws Exception {
		WindowsNode node = new WindowsNode(Path.of(args[0]));
		ExampleHost host = new ExampleHost(start(node, args[1], args[2]), node);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
			try {
				System.out.println(host.command(line.trim().split("\\s+")));
			} catch(RuntimeException e) {
				System.out.println("error: " + e);
			}
		}
		System.exit(0);
	}

	private final AnnotationConfigApplicationContext context;
	private final WindowsNode node;
	private final WindowsUserDatabase database;

	public ExampleHost(AnnotationConfigApplicationContext context, WindowsNode node) {
		this.context = context;
		this.node = node;
		this.database = context.getBean(WindowsUserDatabase.class);
	}

	public String command(String[] a) {
		switch(a[0]) {
		case "groups":
			((WindowsUserConfiguration) context.getBean(SingletonObjectDatabase.class).getObject(WindowsUserConfiguration.class))
					.setImportGroups(List.of(a[1].split(",")));
			return "import groups set";
		case "import":
			database.importUsers(null, this);
			return "import done";
		case "logon":
			User user;
			try {
				user = database.findUser(a[1]);
			} catch(ObjectNotFoundException e) {
				user = database.getCapabilities().contains(UserDatabaseCapabilities.DYNAMIC_IMPORT) ? database.importUser(a[1]) : null;
			}
			if(user == null || !database.verifyPassword(user, a[2].toCharArray())) {
				return "logon refused";
			}
			database.registerLogin(user);
			return "logged on as " + user.getUsername();
		case "password":
			database.setPassword(user(a[1]), a[2].toCharArray(), a.length > 3 && Boolean.parseBoolean(a[3]));
			break;
		case "unlock":
			database.unlockAccount(user(a[1]));
			break;
		case "enable":
			database.enableUser(user(a[1]));
			break;
		case "disable":
			database.disableUser(user(a[1]));
			break;
		case "expiry":
			return String.valueOf(database.getPasswordExpiry(user(a[1])));
		case "avatar":
			return database.find(new AvatarRequest(Optional.of(user(a[1])))).map((v) -> v.render().outerHtml()).orElse("none");
		case "template":
			return database.getCapabilities() + " " + database.getUserTemplate().template();
		case "roles":
			return context.getBean(RoleService.class).list().stream()
					.map((r) -> r.getName() + r.getUsers().stream().map(User::getUsername).toList()).collect(Collectors.joining("\n"));
		case "stop":
			node.close();
			break;
		default:
			return "commands: groups G1,G2 | import | logon U P | password U P [true] | unlock U | enable U | disable U | expiry U"
					+ " | avatar U | template | roles | stop | quit";
		}
		return "done";
	}

	private WindowsUser user(String name) {
		return (WindowsUser) database.findUser(name);
	}

	public void progress(String message) {
		System.out.println(message);
	}

	public void importCount(long count) {
		System.out.println("count: " + count);
	}

	public void userImported(User user) {
		System.out.println("imported: " + user.getUsername());
	}

	public void userUpdated(User user) {
		System.out.println("updated: " + user.getUsername());
	}
}
