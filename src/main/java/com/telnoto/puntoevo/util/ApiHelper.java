package com.telnoto.puntoevo.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ApiHelper {

	public	static String NUMENTA_BASE_URL_STRING = "http://203.0.113.10:8080/SinaisWebSrv/SinaisServlet";
	public	static String NUMENTA_API_KEY = "YOUR_API_KEY";
	public	static String NUMENTA_NETWORK = "YOUR_NETWORK_ID";
	
	public static String kNoCategoryName= "0Negativos";
	public static int kNegativeCategory = 1;
	public static double kNegativeTolerance = 0.03f; // Si la imagen está en los negtaivos un 3% a cualquier categoría como máximo, no la detectaremos
	
	public static String kWSBurnett = "https://www.promo-site.example/app/acciones_premios.php";
	
	
	public static String registrar(String nombre,String apellido, String user, String password, String telefono) {
		String result = "";
			
		Log.v("ApiHelper", "login()");
		
		String url = kWSBurnett;
		String msg;

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2); 
		nameValuePairs.add(new BasicNameValuePair("nombre", nombre));
		nameValuePairs.add(new BasicNameValuePair("apellido", apellido));
		nameValuePairs.add(new BasicNameValuePair("user", user));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("telefono", telefono));
		nameValuePairs.add(new BasicNameValuePair("accion", "nuevo"));
		
		String res = executeHttpPost(url, nameValuePairs);
		
		try
		{
			String path = Environment.getExternalStorageDirectory().toString();
			File file = new File(path, "httpResultgetRegistrar.txt");
			OutputStream fout = new FileOutputStream( file );
			PrintStream printSream = new PrintStream(file);
			printSream.print( res );			
			printSream.close();
			fout.flush();
			fout.close();
			
			int posMensaje = res.indexOf("<mensaje>");
			if(posMensaje >= 0) {
				msg = res.substring(posMensaje + "<mensaje>".length(), res.indexOf("</mensaje>"));
				if(msg != null && !msg.equals("")) return msg;	
			}	
			
		}catch (IOException e){
			
			Log.v("ApiHelper", "IOException");
		}
		
		
		return result;
	}
	
	public static String[] getCategories(String network){
		String[] categoriesName = null;
		if(network.equals(AppData.numentaRedondaRoja))
			categoriesName = new String[]{"0Negativos",
										"20", "30", "40", "50", "prohibidoGirarIzq","prohibidoGirarDch",
										"prohibidAparc","prohibidoPaso","stop"};
		if(network.equals(AppData.numentaNoRedondaRoja))
			categoriesName = new String[]{"0Negativos",
										"baden","ceda","colegio", "curvaPeligrosaDch", "curvaPeligrosaIzq"};
		if(network.equals(AppData.numentaRedondaAzul))
			categoriesName = new String[]{"0Negativos",
										"bicis", "giroDobleDch", "giroDobleIzq","giroUnicoDch","giroUnicoIzq",
										"obligAbajoDch","obligAbajoIzq", "obligIzq", "obligDch", "obligRectoRed", 
										"parking","prohibidAparc","rotonda"};
		if(network.equals(AppData.numentaNoRedondaAzul))
			categoriesName = new String[]{"0Negativos",
										"taxi", "parking", "peatones", 
										"obligRectoCuad", "calleCortada"};
		return categoriesName;
	}
	
	
	/*
	 * Method to get the signal image name for the signal detected
	 */
	public static String imageNameForSignal(String signalDetected){
		String auxSignal = signalDetected.toLowerCase();
		if(auxSignal.indexOf("curvapeligrosa")>=0)
			auxSignal = "curvapeligrosa";
		else if(auxSignal.indexOf("girounico")>=0)
			auxSignal = "girounico";
		else if(auxSignal.indexOf("obligaba")>=0)
			auxSignal = "obligatderizq";
		else if(auxSignal.indexOf("girodoble")>=0)
			auxSignal = "girodoble";
		else if(auxSignal.indexOf("prohibidogirar")>=0)
			auxSignal = "prohibidogirar";
		else if(auxSignal.indexOf("obligdch")>=0)
			auxSignal = "obligatderizq";
		else if(auxSignal.indexOf("obligizq")>=0)
			auxSignal = "obligatderizq";
		
		return String.format("signal_%s", auxSignal);
	}
	
	
	/*
	 * Maps the name of the detected signal to its prize category
	 */
	public static String categoryForSignal(String signalDetected){
		
		if(signalDetected.equals(kNoCategoryName))
			return kNoCategoryName;
		
		if(signalDetected.equals("20") || 
				signalDetected.equals("30") || 
				signalDetected.equals("40") || 
				signalDetected.equals("50"))
			return "crucero";
			
		if(signalDetected.equals("baden") || 
				signalDetected.indexOf("curvaPeligrosa")>=0)
			return "multiair";
			
		if(signalDetected.equals("bicis") || 
				signalDetected.equals("stop") || 
				signalDetected.equals("taxi"))
			return "startstop";
			
		if(signalDetected.equals("ceda") ||
				signalDetected.equals("peatones") || 
				signalDetected.equals("rotonda"))
			return "airbags";
			
		if(signalDetected.equals("obras"))
			return "airbags";
			
		if(signalDetected.indexOf("giroUnico")>=0 ||
				signalDetected.indexOf("giroDoble")>=0)
			return "antiniebla";
			
		if(signalDetected.equals("colegio"))
			return "espacio";
			
		if(signalDetected.equals("cambioSent") ||
				signalDetected.equals("obligRectoCuad") || 
				signalDetected.equals("obligRectoRed") || 
				imageNameForSignal(signalDetected).equals("signal_obligatderizq") ||
				signalDetected.indexOf("prohibidoGirar")>=0 ||
				signalDetected.equals("prohibidoPaso") ||
				signalDetected.equals("calleCortada"))
			return "gps";
			
		if(signalDetected.equals("parking") ||
				signalDetected.equals("prohibidAparc"))
			return "parking";
		
		return "espacio";
	}
		
	static String executeHttpPost(String url, List<NameValuePair> values) {
		
		Log.v("ApiHelper", "executeHttpPost URL: "+url);
		
		String res = "";
		HttpClient httpclient = new DefaultHttpClient();
		
	    HttpPost httppost = new HttpPost(url);
	    HttpResponse response;
		try {
			if (values != null) {
				httppost.setEntity(new UrlEncodedFormEntity(values));
			} 
			response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
			BufferedReader bread = new BufferedReader(new InputStreamReader(resEntity.getContent()));
			String buf;
			while ( (buf = bread.readLine())!=null )
				res +=buf;
			resEntity.consumeContent();
		} catch (ClientProtocolException e) {
			res = "";
			Log.v("ApiHelper", "executeHttpPost ClientProtocolException");
		} catch (IOException e) {
			res = "";
			Log.v("ApiHelper", "executeHttpPost IOException");
		}
	    
		Log.v("ApiHelper", "executeHttpPost Result: "+res);
	    
	    return res;
	    
	}
	
	public static String[] categoriesName;
	
	public static String[] infer(Bitmap imagen, String network) {
		Log.v("ApiHelper", "infer(Bitmap image, network: "+network+")");
		
	 	String server = NUMENTA_BASE_URL_STRING;
	 	String imageUrl = null; //Ya no usamos la url
	 	int category = 0;
		
		//fill array of categories in the symmetric position to the values in the webservice
		categoriesName = getCategories(network);
		
	    try
	    {
	    	String tipo = "0";
	    	
	    	
	    	//Tengo varios tipos de imágenes, por lo tanto tengo conectarme a varias redes neuronales en función de
	    	//la imagen que me mandan. En total tendré 4 redes neuronales activas
	    	//Parámetro Tipo del webservice= 0->NoRedondaAzul ; 1->RedondaAzul; 2->NoRedondaRoja; 3-> RedondaRoja
	
	    	if(network.equals(AppData.numentaNoRedondaAzul)) tipo="0";
	    	if(network.equals(AppData.numentaRedondaAzul)) tipo="1";
	    	if(network.equals(AppData.numentaNoRedondaRoja)) tipo="2";
	    	if(network.equals(AppData.numentaRedondaRoja)) tipo="3";
	    	
	    	// Compress the image to JPEG
		    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		    imagen.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		
		    // Upload the image to the webservice
		    MultipartEntity multi = new MultipartEntity(HttpMultipartMode.STRICT);
		    InputStreamBody photo = new InputStreamBody(new ByteArrayInputStream(bytes.toByteArray()), "file");
			multi.addPart("Tipo", new StringBody(tipo));
			multi.addPart("photo", photo);
			
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(server);
			post.setEntity(multi);
			HttpResponse response = client.execute(post);
			
			// read response data
			int len = 0 ;
			DataInputStream inputStream = new DataInputStream(response.getEntity().getContent());
			
		    byte[] barray=new byte[1024];
			String respstr = "";
			
			while ((len = inputStream.read(barray, 0, 1024)) > 0)
			{
			    respstr += new String(barray, 0, len);  
			}
			inputStream.close();
			
			Log.d("Fiat Street:", "Red Neuronal -> "	+ tipo);
			Log.v("ApiHelper", "infer result: "+respstr);
			
			String resultArray[] = respstr.split("#");
			
			Log.d("Fiat Street:", respstr);

			if(resultArray!= null && resultArray.length>0){//TODO que hacer si resultArray está vacío o es nulo?
				category = Integer.parseInt(resultArray[0]);
			}
			
			if (categoriesName != null && (category < 0 || category >= categoriesName.length)) {
				category = 0;
			}
	    }	
		catch (Exception e) {
			Log.v("ApiHelper", "upload error: "+e.toString());
			Log.v("ApiHelper", "Exception: "+e.getMessage());
		}
		



		String [] result = new String[]{categoryForSignal(categoriesName[category]), imageUrl, categoriesName[category]};
	
		return result;
	}

	
	//Este método coge las categorías y sus valores y escoge entre:
	//- el mayor de ellos
	//- la categoría de negativos, sólo en el caso de que el valor del mayor no supere el valor de tolerancia
	public static int chooseCategoryComparingWithOthersAndNegatives(double[] array, String[] Cnames){
		
		int ret=-1;
		if((array == null) || (Cnames == null) || (array.length != Cnames.length)){
			return ret;
		}
		
		double max = -1.0f;
		double secondMax = -1.0f;
		double negs = 0.0f;
		
		int posNegs = -1;
		int posMax = -1;
		
		for(int i=0; i< array.length; i++ ){


			if(posNegs == -1 && Cnames[i].equals(kNoCategoryName)){
				posNegs = i;
				Log.v("ApiHelper", "Negatives pos= "+ posNegs);
			}
			
			if(max < array[i]){
				//Si max no es -1 lo ponemos como segundo max
				//No puedo poner la condición en el if 
				//porque necesito que esté previamente el primer max para ver si el de max en si ya es mayor que el segundo max
				//ponía -1 anteriormente para comprobar esto y que mirara si había superado al menos el primer max sin cambiar el secondMax
				if(max != -1){
					secondMax = max;
				}
				
				max = array[i];
				posMax = i;
				Log.v("ApiHelper", "categoryDetected pos= "+posMax);
			}else  if(secondMax < array[i]){
				secondMax = array[i];
			}
		}
		Log.v("ApiHelper", "--- Category Candidate "+Cnames[posMax]+"="+array[posMax]+", Negatives = "+array[posNegs]+", And difference with next one = "+(max-secondMax)+" ---");
		
		//Si la categoría ganadora no tiene un valor suficientemente alto...
		if(array[posMax] - negs < kNegativeTolerance){
			//...se elige como categoría ganadora la de negativos
			posMax=posNegs;
		}
		
		
		return posMax;
	}
}
