/*
 * Holds a fixed table of interface messages in English, French and Spanish and returns the one for
 * a message id in the device's default language. The static get method refills the shared table
 * through make on every call, then picks a language code and looks the id up in two steps: id to
 * language map, then language code to text. Any default language other than these three falls back
 * to English.
 */
package com.jalvolin.screenshothd;

import java.util.HashMap;
import java.util.Locale;

public class Words {

	/**
	 * Shared by all callers: the outer key is a message id such as "delay", the inner key is a
	 * two-letter language code ("en", "fr" or "es") and the value is the displayed text.
	 */
	private static HashMap<String, HashMap<String, String>> text = new HashMap<String, HashMap<String, String>>();
	/**
	 * Takes no arguments and sets no state, because every member of the class is static and is
	 * used without an instance.
	 */
	Words(){
	}	
	/**
	 * Returns the text for id in the current default language. An id that make never registers
	 * gives a null inner map, so the chained lookup below throws a NullPointerException rather
	 * than returning null.
	 */
	public static String get(String id){
		// Rebuilding on each call means the table is always filled before the lookup, with no
		// separate setup call needed.
		make();
		// Reads only the language part of the default Locale, so regional variants share one text:
		// a default Locale of fr_CA gives "fr" and returns the French entry.
		String l = Locale.getDefault().getLanguage();
		// Starts from English so that any unlisted language falls through every branch unchanged:
		// a default of "de" leaves language as "en" and returns the English text.
		String language = "en";
		if (l.equals("en")){language = l;}
		else if (l.equals("fr")){language = l;}
		else if (l.equals("es")){language = l;}
		// The first get selects the id's inner map and the second picks the chosen language's
		// entry from it.
		String trad = text.get(id).get(language);
		return trad;
	}
	
	/**
	 * Registers every id with its three translations. Each put on the outer map swaps in a fresh
	 * inner map for that id, so calling this repeatedly leaves the same content rather than adding
	 * duplicates.
	 */
	public static void make(){
	// The inner map must be put under its id before the following lines fetch it with text.get, or
	// those calls would get null and fail.
	text.put("about",new HashMap<String, String>());
	text.get("about").put("en","About");
	text.get("about").put("fr","À propos de");
	text.get("about").put("es","Acerca de");
	
	text.put("options",new HashMap<String, String>());
	text.get("options").put("en","Options");
	text.get("options").put("fr","Options");
	text.get("options").put("es","Opciones");
	
	text.put("delay",new HashMap<String, String>());
	text.get("delay").put("en","Delay");
	text.get("delay").put("fr","Retarder");
	text.get("delay").put("es","Retrasar");
	
	text.put("delaybeforeshot",new HashMap<String, String>());
	text.get("delaybeforeshot").put("en","Delay before the screenshot");
	text.get("delaybeforeshot").put("fr","Délai avant la capture");
	text.get("delaybeforeshot").put("es","Retrasar antes de la captura");
	
	text.put("shaketoshot",new HashMap<String, String>());
	text.get("shaketoshot").put("en","Shake to screenshot");
	text.get("shaketoshot").put("fr","Secouer pour capture d'écran");
	text.get("shaketoshot").put("es","Agitar para capturar");
	
	// Ids ending in "_full" pair with the shorter id of the same stem, giving a longer sentence
	// for the same setting.
	text.put("shaketoshot_full",new HashMap<String, String>());
	text.get("shaketoshot_full").put("en","Shake the phone to take a screenshot");
	text.get("shaketoshot_full").put("fr","Secouer le téléphone pour prendre une capture d'écran");
	text.get("shaketoshot_full").put("es","Agitar el teléfono para capturar la pantalla");
	
	text.put("camerabutton",new HashMap<String, String>());
	text.get("camerabutton").put("en","Camera button");
	text.get("camerabutton").put("fr","Bouton de caméra");
	text.get("camerabutton").put("es","Botón de cámara");
	
	text.put("camerabutton_full",new HashMap<String, String>());
	text.get("camerabutton_full").put("en","Click the camera button to take a screenshot");
	text.get("camerabutton_full").put("fr","Cliquer sur le bouton de caméra pour prendre une capture d'écran");
	text.get("camerabutton_full").put("es","Dar clic sobre el boton de cámara para capturar la pantalla");
	
	text.put("notifications",new HashMap<String, String>());
	text.get("notifications").put("en","Notifications");
	text.get("notifications").put("fr","Notifications");
	text.get("notifications").put("es","Notificaciones");
	
	text.put("notifications_full",new HashMap<String, String>());
	text.get("notifications_full").put("en","Show notifications when the screenshot is succesful");
	text.get("notifications_full").put("fr","Afficher des notifications lors de la capture d'écran est réussie");
	text.get("notifications_full").put("es","Mostras notificaciones cuando la captura es exitosa");
	
	text.put("sound",new HashMap<String, String>());
	text.get("sound").put("en","Sound");
	text.get("sound").put("fr","Son");
	text.get("sound").put("es","Sonido");
	
	text.put("sound_full",new HashMap<String, String>());
	text.get("sound_full").put("en","Play a sound on screenshot");
	text.get("sound_full").put("fr","Jouer un son sur capture d'écran");
	text.get("sound_full").put("es","Reproducir un sonido cuando se realiza la captura");
	
	text.put("buttonposition",new HashMap<String, String>());
	text.get("buttonposition").put("en","Position of the button");
	text.get("buttonposition").put("fr","Position du bouton");
	text.get("buttonposition").put("es","Posición del botón");
	
	// The four button-position entries use ids that join a horizontal side and a vertical side
	// with an underscore.
	text.put("left_top",new HashMap<String, String>());
	text.get("left_top").put("en","Left and top");
	text.get("left_top").put("fr","Gauche et en haut");
	text.get("left_top").put("es","Izquierda y arriba");
	
	text.put("left_bottom",new HashMap<String, String>());
	text.get("left_bottom").put("en","Left and bottom");
	text.get("left_bottom").put("fr","Gauche et en bas");
	text.get("left_bottom").put("es","Izquierda y abajo");
	
	text.put("right_top",new HashMap<String, String>());
	text.get("right_top").put("en","Right and top");
	text.get("right_top").put("fr","Droite et en haut");
	text.get("right_top").put("es","Derecha y arriba");
	
	text.put("right_bottom",new HashMap<String, String>());
	text.get("right_bottom").put("en","Right and bottom");
	text.get("right_bottom").put("fr","Droite et en bas");
	text.get("right_bottom").put("es","Derecha y abajo");
	
	text.put("startservice",new HashMap<String, String>());
	text.get("startservice").put("en","Start the service");
	text.get("startservice").put("fr","Démarrer le service");
	text.get("startservice").put("es","Iniciar el servicio");

	text.put("stopservice",new HashMap<String, String>());
	text.get("stopservice").put("en","Stop the service");
	text.get("stopservice").put("fr","Arrêter le service");
	text.get("stopservice").put("es","Detener el servicio");

	// Result messages for a capture attempt, one for success and one for failure.
	text.put("successfulscreenshot",new HashMap<String, String>());
	text.get("successfulscreenshot").put("en","Successful screenshot");
	text.get("successfulscreenshot").put("fr","Capture d'écran avec succès");
	text.get("successfulscreenshot").put("es","Captura de pantalla exitosa");
	
	text.put("couldnottakeascreenshot",new HashMap<String, String>());
	text.get("couldnottakeascreenshot").put("en","Could not take a screenshot");
	text.get("couldnottakeascreenshot").put("fr","Ne peut pas prendre une capture d'écran");
	text.get("couldnottakeascreenshot").put("es","No se pudo tomar una captura de pantalla");
	
	text.put("buttonsize",new HashMap<String, String>());
	text.get("buttonsize").put("en","Button size");
	text.get("buttonsize").put("fr","Taille du bouton");
	text.get("buttonsize").put("es","Tamaño del botón");
	
	text.put("choosebuttonsize",new HashMap<String, String>());
	text.get("choosebuttonsize").put("en","Choose the button size");
	text.get("choosebuttonsize").put("fr","Choisir la taille du bouton");
	text.get("choosebuttonsize").put("es","Seleccionar el tamaño del botón");
	
	// These texts carry embedded line breaks: "\n\n" leaves a blank line after the opening
	// sentence, and each later "\n" starts a new line before a dash-led instruction.
	text.put("deviceisrooted",new HashMap<String, String>());
	text.get("deviceisrooted").put("en","Your device is rooted! \n\n- Click on the camera button to get a screenshot. \n"+
									"- Keep on pushing the camera button to close the app and the service");
	text.get("deviceisrooted").put("fr","Votre téléphone est enracinée! \n\n- Cliquer sur le bouton de la caméra pour obtenir une capture d'écran. \n"+
									"- Appuyer longuement sur le bouton de la caméra pour fermer l'application et le service");
	text.get("deviceisrooted").put("es","Tu dispositivo esta rooteado! \n\n- Clic sobre el boton de cámara para capturar la pantalla. \n"+
									"- Mantener presionado sobre el boton de cámara para cerrar la aplicación y el servicio");

	// Same layout as the rooted message, with a blank line between the status sentence and the
	// reason.
	text.put("deviceisnotrooted",new HashMap<String, String>());
	text.get("deviceisnotrooted").put("en","Your device is not rooted! \n\n"
									+"You need to have root access to use the app.");
	text.get("deviceisnotrooted").put("fr","Votre téléphone n'est pas enracinée! \n\n"
									+"Vous devez avoir accès root pour utiliser l'application");
	text.get("deviceisnotrooted").put("es","Tu dispositivo no esta rooteado! \n\n"
									+"Necesitas tener acceso root para usar la aplicación");
	
	text.put("cancel",new HashMap<String, String>());
	text.get("cancel").put("en","Cancel");
	text.get("cancel").put("fr","Annuler");
	text.get("cancel").put("es","Cancelar");

	// A heading, a blank line, then the reason for the request to draw over the screen.
	text.put("drawpermission",new HashMap<String, String>());
	text.get("drawpermission").put("en","Permission: \n\n"
									+"It needs permission to draw the screenshot icon over the screen");
	text.get("drawpermission").put("fr","Autorisation: \n\n"
									+"Il faut avoir l'autorisation pour dessiner l'icône de capture sur l'écran");
	text.get("drawpermission").put("es","Permiso: \n\n"
									+"Se necesita permiso para dibujar el icono de captura sobre la pantalla");

	// The English text is joined from two literals, while the French and Spanish texts are single
	// literals; the result is one string per language either way.
	text.put("permissiondenied",new HashMap<String, String>());
	text.get("permissiondenied").put("en","Permission denied!"
									+" It can't access to the files. You must grant permission to save screenshot files");
	text.get("permissiondenied").put("fr","Permission refusée! Il ne peut pas accéder aux fichiers. Vous devez donner l'autorisation pour enregistrer des fichiers de capture d'écran");
	text.get("permissiondenied").put("es","!Permiso Denegado! No se puede acceder a los archivos. Debes conceder permiso para guardar archivos de captura");
}
}
